/*
 * The backend replacement (a stand-in for the app's server, which is not part of the sources).
 */
package com.nortevia.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * topic/my/t.json, the one call of the app's older AsyncTask client (ApiManager.myFuncation): the
 * threads that the logged-in user started, i.e. the feedback posts made under the user's name
 * (newest first). Without a login the "nologin" answer.
 */
public class TopicApi {

	static void register(Backend b) {
		b.route("/topic/my/t.json", new Handler() {
			@Override
			public Object handle(Req req) {
				if (req.user == null) {
					return Backend.nologin();
				}
				JSONArray out = new JSONArray();
				for (JSONObject f : Store.all(req.store.feedbacks)) {
					if (req.userName().equals(f.getString("USER_NAME"))) {
						out.add(0, Store.copy(f));
					}
				}
				return Backend.ok(out);
			}
		});
	}
}
