/*
 * Shows a paged, pull-to-refresh list of comments for one goods item, fetched from the
 * GoodsAction/getGoodsComment.do endpoint. Every load goes through doLoad, which records goodsId,
 * start and limit in fields and then sends a GET request. The reply reaches the Handler, which
 * parses the JSON and passes it to setDatas. Pulling down reloads from offset 0, and pulling up
 * asks for the page after the last recorded one, so the public refreshData(String) must run first
 * to set goodsId. setDatas turns each result row into a GoodsComment and either replaces or
 * extends the adapter's list, which getView binds into recycled rows.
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nortevia.app.R;
import com.nortevia.app.common.MainApp;
import com.nortevia.app.common.OperationLogMgr;
import com.nortevia.app.module.common.view.StarView;
import com.nortevia.app.module.shop.pojo.GoodsComment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lee.android.common.http.HttpReq;
import com.lee.android.common.utils.DateUtils;
import com.lee.android.common.utils.HttpUtils;
import com.lee.android.common.widget.list.MyPullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class GoodsCommentListView extends MyPullToRefreshListView {

    /**
     * Passed to OperationLogMgr.getModelPath to fill the "emm" request parameter on every load.
     */
    private final String modelName = "GoodsCommentListView";

    private MyAdapter myAdapter;
    private String goodsId;
    /**
     * Offset and page size of the most recent request; loadMore derives the next offset from these
     * two values.
     */
    private int start;
    private int limit;

    public GoodsCommentListView(Context context) {
        super(context);
        initView();
    }

    public GoodsCommentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Called by both constructors. It registers this view as its own refresh listener, so the
     * pull-down and pull-up overrides below run.
     */
    private void initView() {
        myAdapter = new MyAdapter();
        setAdapter(myAdapter);

        setOnRefreshListener(this);
    }

    /**
     * Public entry point that loads the first 10 comments for the given goodsId with shouldCache
     * true; it is the only caller that turns caching on.
     */
    public void refreshData(String goodsId) {
        doLoad(goodsId, 0, 10, true);
    }

    /**
     * Pull-down reload of the first 10 comments for the stored goodsId, with caching off.
     */
    private void refreshData() {
        doLoad(this.goodsId, 0, 10, false);
    }

    /**
     * The next offset is the previous start plus the previous limit. After refreshData (start 0,
     * limit 10), it asks for start 10 with limit 5, then start 15, then start 20.
     */
    private void loadMore() {
        doLoad(this.goodsId, this.start + this.limit, 5, false);
    }

    /**
     * Reads "result" only when "success" is true. On failure, the current list is left untouched
     * and the server's "msg" is shown as the error text.
     */
    private void setDatas(JSONObject jo) {
        List<GoodsComment> datas = new ArrayList<GoodsComment>();
        if(jo.getBooleanValue("success")) {
            JSONArray list = jo.getJSONArray("result");
            for(int i=0;i<list.size();i++) {
                JSONObject comment = list.getJSONObject(i);
                GoodsComment data = new GoodsComment();
                data.setCommentId(comment.getString("COMMENT_ID"));
                data.setContent(comment.getString("CONTENT"));
                data.setUserName(comment.getString("USER_NAME"));
                data.setCommentRank(comment.getFloat("COMMENT_RANK"));
                data.setCommentType(comment.getString("COMMENT_TYPE"));
                // ADD_TIME is multiplied by 1000 before formatting, so a value of 1500 reaches
                // DateUtils.getDateTime as 1500000.
                long addTime = comment.getLongValue("ADD_TIME");
                data.setAddTime(DateUtils.getDateTime(addTime*1000));
                data.setIpAddress(comment.getString("IP_ADDRESS"));

                datas.add(data);
            }

            // this.start belongs to the most recent doLoad call, not necessarily to the request
            // that produced this response. Start 0, or a list not yet loaded, replaces the whole
            // list; any other start appends to it.
            if(this.start == 0 || myAdapter.datas == null) {
                myAdapter.datas = datas;
            }else {
                myAdapter.datas.addAll(datas);
            }

            // Makes the ListView query getCount and getView again, so the new or extended list is
            // drawn.
            myAdapter.notifyDataSetChanged();
        } else {
            this.setErrorMsg(jo.getString("msg"));
        }
    }

    /**
     * The fields are updated before the request is sent. A pull-up made while this request is in
     * flight therefore computes its offset from this request's values.
     */
    private void doLoad(String goodsId, int start, int limit, boolean shouldCache) {
        setInitMsg();
        this.goodsId = goodsId;
        this.start = start;
        this.limit = limit;

        // The base context is turned into text with String.valueOf and the endpoint path is
        // appended to it.
        String url = new StringBuilder(String.valueOf(MainApp.getAppCtx())).append("/GoodsAction/getGoodsComment.do").toString();
        Map<String, String> params = new HashMap<>();
        params.put("goodsId", goodsId);
        params.put("start", String.valueOf(start));
        params.put("limit", String.valueOf(limit));
        params.put("emm", OperationLogMgr.getModelPath(modelName));

        HttpReq req = new HttpReq(url);
        req.setParams(params);
        req.setShouldCache(shouldCache);
        HttpUtils.get(getContext(), req, handler);
    }

    /**
     * Receives the reply that HttpUtils delivers. The body is read from the "response" key of the
     * message's data bundle.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String rp = msg.getData().getString("response");
            JSONObject jo = JSONObject.parseObject(rp);
            setDatas(jo);
        }
    };

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        refreshData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadMore();
    }

    /**
     * Holds the comment list. datas stays null until the first successful response, and getCount
     * reports that state as 0 rows.
     */
    private class MyAdapter extends BaseAdapter {

        private List<GoodsComment> datas;

        @Override
        public int getCount() {
            return datas == null ? 0 : datas.size();
        }

        @Override
        public Object getItem(int position) {
            // Only called with positions below getCount, so datas is non-null whenever this runs.
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through an ItemHolder stored as the view's tag. findViewById and
         * setStarSize therefore run only when a row is first inflated, and later calls only rebind
         * text and score.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder = null;
            if(convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.shop_goods_comment_item, null);
                holder = new ItemHolder();
                convertView.setTag(holder);

                holder.userView = (TextView) convertView.findViewById(R.id.shop_goods_comment_username);
                holder.timeView = (TextView) convertView.findViewById(R.id.shop_goods_comment_addtime);
                holder.contentView = (TextView) convertView.findViewById(R.id.shop_goods_comment_content);
                holder.starView = (StarView) convertView.findViewById(R.id.shop_goods_comment_star);
                holder.starView.setStarSize(10);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            GoodsComment data = (GoodsComment) getItem(position);
            holder.userView.setText(data.getUserName());
            holder.timeView.setText(data.getAddTime());
            holder.contentView.setText(data.getContent());
            holder.starView.setScore(data.getCommentRank());

            return convertView;
        }
    }

    /**
     * Cached child views of one row, filled on first inflation and read back from the tag on
     * reuse.
     */
    private class ItemHolder {
        private TextView userView;
        private TextView timeView;
        private TextView contentView;
        private StarView starView;
    }
}
