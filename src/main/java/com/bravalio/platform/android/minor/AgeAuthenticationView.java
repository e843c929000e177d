/*
 * Shows one server-driven age-check page: a panel with a title, a body and one button.
 * findViewByID looks up the views by names built from windowsType(), so a subclass only overrides
 * that method and its layout must use the same prefix. loadData fills the texts from the server's
 * answer and shows the panel. The button sends only this page's windows_type back through
 * XinydMinorUtils.showWindow, so the server's answer decides the next page.
 */
package com.bravalio.platform.android.minor;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import xyd.platform.android.uianalysis.UIAnalysisView;
import xyd.platform.android.uianalysis.widget.CustomRelativeLayout;
import xyd.platform.android.uianalysis.widget.CustomTextView;

/**
 * 第三方认证页面. AgeAuthFailedView and AgeAuthSuccessView are this page under another
 * windows_type, which also starts the names of the views in their layouts.
 */
public class AgeAuthenticationView extends UIAnalysisView {
    private CustomRelativeLayout panel;
    private CustomTextView titleView;
    private CustomTextView contentView;
    private CustomTextView buttonText;

    public AgeAuthenticationView(Activity mActivity, RelativeLayout parentLayout, String prefName) {
        super(mActivity, parentLayout, prefName);
    }

    /**
     * The page's own windows_type; its button sends it, so the server decides what follows.
     */
    protected String windowsType() {
        return "third_review";
    }

    @Override
    public void findViewByID() {
        // Each name is windowsType() plus a suffix, for example "third_review_failed" plus
        // "_panel" gives "third_review_failed_panel".
        panel = (CustomRelativeLayout) uiAnalysisHelper.getViewByName(windowsType() + "_panel");
        // 拦截点击，避免传到外层窗口
        panel.setOnClickListener(v -> { });
        titleView = (CustomTextView) uiAnalysisHelper.getViewByName(windowsType() + "_title");
        contentView = (CustomTextView) uiAnalysisHelper.getViewByName(windowsType() + "_body");
        buttonText = (CustomTextView) uiAnalysisHelper.getViewByName(windowsType() + "_button_text");
    }

    @Override
    public HashMap<String, View.OnClickListener> initListeners() {
        HashMap<String, View.OnClickListener> clickListener = new HashMap<String, View.OnClickListener>();
        // "buttonAction" is the name the page layout gives as the button's click. Each click
        // builds a new map with windows_type alone and no input_data.
        clickListener.put("buttonAction", v -> {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("windows_type", windowsType());
            XinydMinorUtils.showWindow(params);
        });
        return clickListener;
    }

    /**
     * A missing "windows" object leaves all three texts as they were. The panel is still made
     * visible.
     */
    public void loadData(JSONObject data) {
        JSONObject windows = data.optJSONObject("windows");
        if (windows != null) {
            // A missing key sets an empty string rather than keeping the old text.
            titleView.setText(windows.optString("title", ""));
            contentView.setText(windows.optString("body", ""));
            JSONArray buttonArr = windows.optJSONArray("button");
            // Only the first button is read, so any further entries in the array are ignored. A
            // missing array, or a first entry that is not an object, leaves the button text
            // unchanged.
            JSONObject firstButton = buttonArr == null ? null : buttonArr.optJSONObject(0);
            if (firstButton != null) {
                buttonText.setText(firstButton.optString("text", ""));
            }
        }
        showOrHide(true);
    }

    public void showOrHide(boolean flag) {
        panel.setVisibility(flag ? View.VISIBLE : View.GONE);
    }
}
