package com.quameria.swiper.media;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One photo or video row as read by Photo and Video. Fields left unset stay null or 0.
 */
public class ImageItem {
    public int id;
    public String path;
    public String name;
    public long size;
    public String showSize;
    public long dateTaken;
    // yyyyMM or yyyyMMdd, depending on the grouping that built the item
    public String dateTakenTag;
    public String type;
    public int duration;

    /**
     * Gives the item with the keys used by the other listings. Null fields are left out, as
     * JSONObject.put drops null values.
     */
    public JSONObject getJsonObj() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("path", path);
            obj.put("name", name);
            obj.put("size", size);
            obj.put("showSize", showSize);
            obj.put("taken", dateTaken);
            obj.put("type", type);
            obj.put("duration", duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
