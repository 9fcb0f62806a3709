/*
 * Contract for list items that expose display text and their backing JSON object.
 */
package com.lee.android.common.widget.list;

import com.alibaba.fastjson.JSONObject;

public interface ISimpleData {
    public String getText();

    public JSONObject getJson();
}
