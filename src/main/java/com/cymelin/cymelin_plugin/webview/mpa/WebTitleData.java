/*
 * Parses a JSON message describing a navigation bar into flat string fields, read through getters.
 * The message has four sections, each under its own key: background, title, right button and left
 * button. Parsing happens once, in the constructor, and nothing changes the fields afterwards. A
 * missing section leaves its fields null, while a present section lacking an inner key yields an
 * empty string for that field.
 */
package com.cymelin.cymelin_plugin.webview.mpa;

import org.json.JSONException;
import org.json.JSONObject;

public class WebTitleData {

    private String navigaition_bg_image;

    private String navigaition_bg_color;

    private String navigation_title_image;
    private String navigation_title_text;
    private String navigation_title_textColor;

    private String navigation_btn_right_image;
    private String navigation_btn_right_text;
    private String navigation_btn_right_textColor;
    private String navigation_btn_right_action;

    private String navigation_btn_left_image;
    private String navigation_btn_left_text;
    private String navigation_btn_left_textColor;
    private String navigation_btn_left_action;

    public String getNavigaition_bg_image() {
        return navigaition_bg_image;
    }

    public String getNavigaition_bg_color() {
        return navigaition_bg_color;
    }

    public String getNavigation_title_image() {
        return navigation_title_image;
    }

    public String getNavigation_title_text() {
        return navigation_title_text;
    }

    public String getNavigation_title_textColor() {
        return navigation_title_textColor;
    }

    public String getNavigation_btn_right_image() {
        return navigation_btn_right_image;
    }

    public String getNavigation_btn_right_text() {
        return navigation_btn_right_text;
    }

    public String getNavigation_btn_right_textColor() {
        return navigation_btn_right_textColor;
    }

    public String getNavigation_btn_right_action() {
        return navigation_btn_right_action;
    }

    public String getNavigation_btn_left_image() {
        return navigation_btn_left_image;
    }

    public String getNavigation_btn_left_text() {
        return navigation_btn_left_text;
    }

    public String getNavigation_btn_left_textColor() {
        return navigation_btn_left_textColor;
    }

    public String getNavigation_btn_left_action() {
        return navigation_btn_left_action;
    }

    public WebTitleData(String message){
        init(message);
    }

    /**
     * Any JSONException, from the outer message or a nested section, stops parsing there: sections
     * already read keep their values and the rest stay null. For example,
     * {"navigation_title":{"text":"Home"}} gives title text "Home", an empty title image and
     * textColor, and null for every other field.
     */
    private void init(String dataStr) {
        try {
            JSONObject data = new JSONObject(dataStr);

            // 背景信息
            String navigaition_bg = data.optString("navigaition_bg");
            // optString yields an empty string for an absent key, so a missing section is skipped
            // and its fields stay null.
            if (navigaition_bg != null && !navigaition_bg.equals("")) {
                JSONObject object = new JSONObject(navigaition_bg);
                navigaition_bg_image = object.optString("image");
                navigaition_bg_color = object.optString("color");
            }

            // 标题信息
            String navigation_title = data.optString("navigation_title");
            if (navigation_title != null && !navigation_title.equals("")) {
                JSONObject object = new JSONObject(navigation_title);
                navigation_title_image = object.optString("image");
                navigation_title_text = object.optString("text");
                navigation_title_textColor = object.optString("textColor");
            }

            // 右侧按钮信息
            String navigation_btn_right = data.optString("navigation_btn_right");
            if (navigation_btn_right != null && !navigation_btn_right.equals("")) {
                JSONObject object = new JSONObject(navigation_btn_right);
                navigation_btn_right_image = object.optString("image");
                // Buttons take their label from the "title" key, whereas the title section reads
                // "text".
                navigation_btn_right_text = object.optString("title");
                navigation_btn_right_textColor = object.optString("textColor");
                navigation_btn_right_action = object.optString("action");
            }

            // 左侧按钮信息
            String navigation_btn_left = data.optString("navigation_btn_left");
            if (navigation_btn_left != null && !navigation_btn_left.equals("")) {
                JSONObject object = new JSONObject(navigation_btn_left);
                navigation_btn_left_image = object.optString("image");
                navigation_btn_left_text = object.optString("title");
                navigation_btn_left_textColor = object.optString("textColor");
                navigation_btn_left_action = object.optString("action");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
