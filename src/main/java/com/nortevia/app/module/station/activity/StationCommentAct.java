/*
 * Shows the reviews for one service station whose id arrives in the "id" extra. Without an id it
 * warns and closes before any layout is set. Otherwise it loads the review list for that id, gives
 * the list a "暂无评价" empty view, hides the head section, and sets the star view's size and colour.
 */
package com.nortevia.app.module.station.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortevia.app.R;
import com.nortevia.app.activity.BaseActionBarReturnAct;
import com.nortevia.app.module.common.view.StarView;
import com.nortevia.app.module.station.view.StationCommentListView;

@SuppressLint("ResourceAsColor")
public class StationCommentAct extends BaseActionBarReturnAct{
    //view
    private TextView serviceName;
	private StarView star;
    private StationCommentListView listView;
	private View headView;
    //param
    private String serviceId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("服务店评价");

        Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			this.serviceId = bundle.getString("id");
		}
		// Only null is rejected; an empty id passes. After finish() the method returns, so no
		// request is made with a null id.
		if (this.serviceId==null) {
			Toast.makeText(this, "缺少参数！", Toast.LENGTH_SHORT)
					.show();
			this.finish();
			return;
		}

        setContentView(R.layout.station_comment);
        listView = (StationCommentListView) findViewById(R.id.station_comment_list);
        // 空列表视图
        LinearLayout emptyView = (LinearLayout) myInflater.inflate(R.layout.widget_list_emptyview, null);
        TextView emptyText = (TextView) emptyView.findViewById(android.R.id.title);
        emptyText.setText("暂无评价");
        emptyView.setVisibility(View.GONE);
        listView.setEmptyView(emptyView);

        listView.refreshData(this.serviceId);

		headView = findViewById(R.id.headview);
		headView.setVisibility(View.GONE);
        serviceName = (TextView)findViewById(R.id.servicename);
		star = (StarView) findViewById(R.id.servicestart);
		star.setStarSize(18);
		star.setStarColor(R.color.theme_light);
    }
}
