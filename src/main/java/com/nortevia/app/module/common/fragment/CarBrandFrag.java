package com.nortevia.app.module.common.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.toolbox.NetworkImageView;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.shop.pojo.SearchParam;
import com.lee.android.common.develop.ICallback;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.http.ImageReq;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.utils.ImageUtils;
import com.lee.android.common.widget.list.PinListTopBarView;
import com.lee.android.common.widget.list.PinyListSideBarView;
import com.lee.android.common.widget.list.PinyListView;
import com.lee.android.common.widget.list.PinySimpleData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 车品牌选择
 * 
 * The brands by letter, and a search box that looks cars up on the search server. A picked brand
 * fires the item callback with (this, brand{CUID, LABEL_CN, IMG}); a picked search hit fires the
 * search item callback with (this, car), a search document with lower-case keys (brand,
 * brand_img, type, cuid, label_cn, img, cylinder_count, first_maintenance_km,
 * period_maintenance_km, period_maintenance_month).
 */
public class CarBrandFrag extends Fragment implements AdapterView.OnItemClickListener, TextWatcher {

	private static final int WHAT_GETBRANDS = 1;
	/** 检索结果的条数 **/
	private static final int SEARCH_ROWS = 20;

	private PinyListView brandListView;
	private ListView searchListView;
	private EditText searchText;
	private SearchAdapter searchAdapter;

	private ICallback itemClickCallback;
	private ICallback searchItemClickCallback;

	/** 最近一次检索的序号，较早检索的结果不再显示 **/
	private int searchSeq = 1;

	public void setItemClickCallback(ICallback itemClickCallback) {
		this.itemClickCallback = itemClickCallback;
	}

	public void setSearchItemClickCallback(ICallback searchItemClickCallback) {
		this.searchItemClickCallback = searchItemClickCallback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.common_carbrand, container, false);

		brandListView = (PinyListView) view.findViewById(R.id.common_carbrand_list);
		brandListView.setSideBar((PinyListSideBarView) view.findViewById(R.id.common_carbrand_list_sidebar));
		brandListView.setTopBar((PinListTopBarView) view.findViewById(R.id.common_carbrand_list_topbar));
		brandListView.setOnItemClickListener(this);

		searchListView = (ListView) view.findViewById(R.id.common_carbrand_search_list);
		searchAdapter = new SearchAdapter();
		searchListView.setAdapter(searchAdapter);
		searchListView.setOnItemClickListener(this);

		searchText = (EditText) view.findViewById(R.id.common_carbrand_search);
		searchText.addTextChangedListener(this);

		getBrands();
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (adapterView == brandListView) {
			PinySimpleData data = (PinySimpleData) adapterView.getAdapter().getItem(position);
			if (itemClickCallback != null) {
				itemClickCallback.onCallback(this, data.getJson());
			}
		} else if (adapterView == searchListView) {
			JSONObject car = (JSONObject) searchAdapter.getItem(position);
			if (searchItemClickCallback != null) {
				searchItemClickCallback.onCallback(this, car);
			}
		}
	}

	// 获取车品牌
	private void getBrands() {
		HttpReq req = new HttpReq(MainApp.getAppCtx() + "/CarAction/getBrands.do");
		Map<String, String> params = new HashMap<String, String>();
		params.put("emm", OperationLogMgr.getModelPath("CarSelectBrand"));
		req.setWhat(WHAT_GETBRANDS);
		req.setShowMask(true);
		req.setParams(params);
		HttpUtils.get(getActivity(), req, handler);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String rp = msg.getData().getString("response");
			JSONObject jo = JSONObject.parseObject(rp);
			if (msg.what == WHAT_GETBRANDS) {
				setBrands(jo);
			}
		}
	};

	// 设置车品牌
	private void setBrands(JSONObject jo) {
		List<PinySimpleData> datas = new ArrayList<PinySimpleData>();
		if (jo.getBooleanValue("success")) {
			JSONArray array = jo.getJSONArray("result");
			for (int i = 0; i < array.size(); i++) {
				JSONObject obj = array.getJSONObject(i);
				PinySimpleData data = new BrandData();
				data.setText(obj.getString("LABEL_CN"));
				if (StringUtils.isNotBlank(obj.getString("sortLetters"))) {
					data.setSortLetters(obj.getString("sortLetters"));
				}
				data.setJson(obj);
				datas.add(data);
			}
		}
		brandListView.setDatas(datas);
	}

	/**
	 * A brand row, whose picture is the brand's IMG on the image server.
	 */
	private static class BrandData extends PinySimpleData {
		@Override
		public String getImg() {
			String img = super.getImg();
			return StringUtils.isBlank(img) ? null : MainApp.getImageServerCtx() + "/" + img;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String key = s.toString().trim();
		// An empty box shows the brands again.
		if (StringUtils.isBlank(key)) {
			searchSeq++;
			searchAdapter.setDatas(null);
			searchListView.setVisibility(View.GONE);
		} else {
			searchListView.setVisibility(View.VISIBLE);
			search(key);
		}
	}

	// 检索车型
	private void search(String key) {
		SearchParam searchParam = new SearchParam();
		searchParam.setQ(key);
		searchParam.setStart(0);
		searchParam.setRows(SEARCH_ROWS);
		HttpReq req = new HttpReq(MainApp.getSearchCtx() + "/core2/select?"
				+ searchParam.encodeUrlParams());
		req.setWhat(++searchSeq);
		HttpUtils.get(getActivity(), req, searchHandler);
	}

	private Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only the answer to the latest search is shown.
			if (msg.what != searchSeq) {
				return;
			}
			String rp = msg.getData().getString("response");
			JSONObject jo = JSONObject.parseObject(rp);
			List<JSONObject> datas = new ArrayList<JSONObject>();
			JSONObject response = jo.getJSONObject("response");
			if (response != null && response.getJSONArray("docs") != null) {
				JSONArray docs = response.getJSONArray("docs");
				for (int i = 0; i < docs.size(); i++) {
					datas.add(docs.getJSONObject(i));
				}
			}
			searchAdapter.setDatas(datas);
		}
	};

	private class ItemHolder {
		private NetworkImageView imageView;
		private TextView textView;
	}

	private class SearchAdapter extends BaseAdapter {
		private List<JSONObject> datas;

		public void setDatas(List<JSONObject> datas) {
			this.datas = datas;
			notifyDataSetChanged();
		}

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
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.com_widget_list_item, null);
				holder = new ItemHolder();
				holder.imageView = (NetworkImageView) convertView.findViewById(R.id.icon);
				holder.textView = (TextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			JSONObject car = (JSONObject) getItem(position);
			// 品牌图片
			String image = car.getString("brand_img");
			if (StringUtils.isNotBlank(image)) {
				holder.imageView.setVisibility(View.VISIBLE);
				ImageReq req = new ImageReq(holder.imageView, MainApp.getImageServerCtx() + "/" + image);
				req.setErrorImgResId(R.drawable.ico_no_picture);
				req.setNoImgResId(R.drawable.ico_no_picture);
				ImageUtils.get(getActivity(), req);
			} else {
				holder.imageView.setVisibility(View.GONE);
			}
			// 品牌 车型号 车型
			holder.textView.setText(car.getString("brand") + " " + car.getString("type") + " "
					+ car.getString("label_cn"));
			return convertView;
		}
	}
}
