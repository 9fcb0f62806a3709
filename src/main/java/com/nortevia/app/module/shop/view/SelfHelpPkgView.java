/*
 * Lists maintenance packages fetched from the server as soon as the view is built. refreshData
 * sends a GET tagged WHAT_INIT, and the handler parses the JSON reply and passes it to setDatas.
 * setDatas loads the "result" array into the adapter when "success" is true, or shows a toast
 * otherwise. Each row shows name, icon, content, price and description, and a tap forwards the
 * package's id to the package callback when it is positive.
 */
package com.nortevia.app.module.shop.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.ImageUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SelfHelpPkgView extends ListView implements AdapterView.OnItemClickListener {
	private MyAdapter myAdapter;
	private ICallback onPkgClickListener;
	/**
	 * Passed to OperationLogMgr to build a model path for this view.
	 */
	private final String moduleName = "SelfHelpPkgView";
	/**
	 * Tags the request so handleMessage can tell which reply it is handling.
	 */
	private static final int WHAT_INIT = 1;

	public SelfHelpPkgView(Context context) {
		super(context);
		initView();
	}

	public SelfHelpPkgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public void initView() {
		this.setOnItemClickListener(this);
		this.setDivider(getResources().getDrawable(R.drawable.com_dashed));
		this.setSelector(getResources().getDrawable(R.drawable.view_theme0));
		myAdapter = new MyAdapter();
		this.setAdapter(myAdapter);

		// 查询套餐
		refreshData();
	}

	public void refreshData() {
		String url = MainApp.getAppCtx()
				+ "/SelfHelpAction/findMaintainPkg.do";
		HttpReq req = new HttpReq(url);
		req.setWhat(SelfHelpPkgView.WHAT_INIT);
		// The request runs in the background without a loading mask over the screen.
		req.setShowMask(false);
		Map<String, String> params = new HashMap<String, String>();
		params.put("emm", OperationLogMgr.getModelPath(moduleName));
		HttpUtils.get(getContext(), req, handler);
	}

	private class MyAdapter extends BaseAdapter {
		private List<JSONObject> datas;

		@Override
		public int getCount() {
			return datas == null ? 0 : datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ItemHolder holder;
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.shop_selfhelp_pkg_item, null);
				convertView.setTag(holder);

				holder.nameView = (TextView) convertView
						.findViewById(R.id.shop_selfhelp_pkg_item_name);
				holder.imgView = (NetworkImageView) convertView
						.findViewById(R.id.shop_selfhelp_pkg_item_image);
				holder.imgView.setErrorImageResId(R.drawable.ico_err_picture);
				holder.imgView.setDefaultImageResId(R.drawable.ico_no_picture);
				holder.contentView = (TextView) convertView
						.findViewById(R.id.shop_selfhelp_pkg_item_content);
				holder.priceView = (TextView) convertView
						.findViewById(R.id.shop_selfhelp_pkg_item_price);
				holder.description = (TextView) convertView
				.findViewById(R.id.shop_self_pkg_item_description);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			JSONObject data = (JSONObject) this.getItem(position);
			holder.nameView.setText(data.getString("name"));
			String imgSrc = data.getString("icon");
			if (StringUtils.isNotBlank(imgSrc)) {
				// 相对路径补全为完整地址
				if (!imgSrc.startsWith("http://") && !imgSrc.startsWith("https://")) {
					// Relative icons are prefixed with the app root rather than an image server,
					// e.g. "pkg/1.png" becomes app root plus "/pkg/1.png".
					imgSrc = MainApp.getAppCtx() + "/" + imgSrc;
				}
			}
			holder.imgView.setImageUrl(imgSrc, ImageUtils.getInstance(getContext()).getImageLoader());
			holder.contentView.setText(data.getString("content"));
			holder.priceView.setText("工时费：￥" + data.getString("price"));
			holder.description.setText(data.getString("description"));
			return convertView;
		}

		public void setDatas(List<JSONObject> datas) {
			this.datas = datas;
			this.notifyDataSetChanged();
		}
	}

	private class ItemHolder {
		private NetworkImageView imgView;
		private TextView nameView;
		private TextView contentView;
		private TextView priceView;
		private TextView description;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Adapter myArrayAdapter = parent.getAdapter();
		JSONObject obj = (JSONObject) myArrayAdapter.getItem(position);
		if (onPkgClickListener != null) {
			// getIntValue gives 0 when "id" is missing, so such rows are ignored by the check
			// below.
			int pkgId = obj.getIntValue("id");
			if (pkgId > 0) {
				onPkgClickListener.onCallback(pkgId);
			}
		}

	}

	// ---------------
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The response body arrives as text under "response" in the message bundle and is
			// parsed before routing on msg.what.
			String rp = msg.getData().getString("response");
			JSONObject jo = JSONObject.parseObject(rp);
			switch (msg.what) {
			case WHAT_INIT:
				setDatas(jo);
				break;
			default:
				break;
			}
		}

	};

	private void setDatas(JSONObject jo) {
		// Only a true "success" loads data; false or missing shows a toast and leaves the current
		// list as it was.
		if (jo.getBooleanValue("success")) {
			String result = jo.getString("result");
			// "result" holds JSON array text, parsed into a list of objects that replaces the
			// adapter's list and triggers a redraw.
			List<JSONObject> datas = JSONArray.parseArray(result,
					JSONObject.class);
			myAdapter.setDatas(datas);
		} else {
			Toast.makeText(getContext(), "获取数据失败！", Toast.LENGTH_SHORT).show();
		}
	}

	public void setOnPkgClickListener(ICallback onPkgClickListener) {
		this.onPkgClickListener = onPkgClickListener;
	}

}
