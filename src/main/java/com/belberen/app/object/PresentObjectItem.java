/*
 * Plain holder pairing a Presents.Type value with two JSONObject fields.
 */
package com.belberen.app.object;

import com.belberen.app.activity.Presents;

import org.json.JSONObject;

public class PresentObjectItem {
    public Presents.Type type;
    public JSONObject data1;
    public JSONObject data2;
}
