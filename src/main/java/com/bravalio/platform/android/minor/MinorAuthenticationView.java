/*
 * Hosts all age-check pages in one full-screen overlay attached to the activity's content root.
 * showWindow switches to the UI thread, builds the overlay and its six pages once, attaches it
 * unless it is already shown, and then showChildView hides every page and loads the one named by
 * windows_type. Unknown types remove the overlay and fire the close callback. canHide decides
 * whether a tap on the overlay background may close it: hideAllChildView resets it to true, and
 * the double-check, missing-birthday and failed-verification cases set it back to false. isShow
 * keeps the overlay from being added twice.
 */
package com.bravalio.platform.android.minor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.track.BigDataTrack;
import com.bravalio.platform.android.utils.XinydUtils;

import org.json.JSONObject;

public class MinorAuthenticationView {
    private AgeConfirmationView ageConfirmationView;
    private AgeMissingView ageMissingView;
    private AgeSecondaryComfirmationView ageSecondaryComfirmationView;
    private AgeAuthenticationView ageAuthenticationView;
    private AgeAuthFailedView ageAuthFailedView;
    private AgeAuthSuccessView ageAuthSuccessView;

    /**
     * Last windows_type loaded; the background tap handler picks its tracking event from it.
     */
    private String currentType;

    private Activity mActivity;
    private View mWindow;
    /**
     * True while the overlay is attached; it is reset only in removeAndCallback.
     */
    private boolean isShow = false;

    private boolean canHide = true; // 是否可以被隐藏，比如封禁禁止隐藏，其他可以隐藏

    public MinorAuthenticationView() {
        // Captures the activity once at construction, so Constant.activity has to be set before
        // this object is created.
        mActivity = Constant.activity;
    }

    /**
     * 显示窗口，需要根据data里面windows_type来判断填充的View
     */
    public void showWindow(final JSONObject data, final String from) {
        XinydUtils.logD("age showWindow -> " + data.toString());
        XinydUtils.logD("age showWindow from -> " + from);
        // All view work runs on the UI thread, so showWindow can be called from any thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    createWindow();

                    // Attaches to the first child of the content frame, and only when not yet
                    // attached; repeated calls just swap the visible page.
                    if (!isShow) {
                        ((ViewGroup)((ViewGroup)mActivity.findViewById(android.R.id.content)).getChildAt(0)).addView(mWindow);
                    }
                    isShow = true;
                    showChildView(data, from);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 显示子view
     */
    private void showChildView(JSONObject data, String from) {
        // Hiding first also resets canHide to true, which is why each locking case sets it to
        // false afterwards, not before.
        hideAllChildView();
        try {
            String windowsType = data.optString("windows_type", "");
            currentType = windowsType;
            switch(windowsType) {
                case "birthday": { // 点击生日确认页面
                    BigDataTrack.logMinorEvent("fill_birthday_show", "");
                    ageConfirmationView.loadData(data);
                    break;
                }
                case "birthday_double_check": { // 二次点击生日确认页面
                    BigDataTrack.logMinorEvent("check_birthday_show", "");
                    canHide = false;
                    ageSecondaryComfirmationView.loadData(data);
                    // from is set after loadData, and is read only later when back is tapped.
                    ageSecondaryComfirmationView.setFrom(from);

                    // Makes the page that opened the check visible again under it, without
                    // reloading its texts.
                    if (from.equals("birthday")) {
                        ageConfirmationView.showOrHide(true);
                    }

                    if (from.equals("delay_birthday")) {
                        ageMissingView.showOrHide(true);
                    }
                    break;
                }
                case "delay_birthday": { // 漏填生日页面
                    BigDataTrack.logMinorEvent("delay_birthday_show", "");
                    canHide = false;
                    ageMissingView.loadData(data);
                    break;
                }
                case "third_review": { // 第三方认证页面
                    BigDataTrack.logMinorEvent("verify_show", "");
                    ageAuthenticationView.loadData(data);
                    break;
                }
                case "third_review_failed": { // 第三方认证失败
                    BigDataTrack.logMinorEvent("ban_show", "");
                    canHide = false;
                    ageAuthFailedView.loadData(data);
                    break;
                }
                case "is_adult": { // 认证成功页面
                    BigDataTrack.logMinorEvent("success_show", "");
                    ageAuthSuccessView.loadData(data);
                    break;
                }
                // Also reached when windows_type is missing, since the default value is an empty
                // string.
                default: { // 回调并关闭窗口
                    removeAndCallback();
                    break;
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * 进行Window的填充
     */
    private void createWindow() {
        // The overlay and its pages are built only once; later calls reuse them and keep the
        // pages' state.
        if (mWindow != null) {
            return;
        }

        RelativeLayout layout = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The overlay is pushed down from the top by 300 units, converted to pixels by ui2px.
        params.setMargins(0, XinydUtils.ui2px(300), 0, 0);
        layout.setLayoutParams(params);
        // A tap on the bare overlay logs an event for three page types only, then tries to close;
        // removeWindow closes only when canHide is true.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(currentType) {
                    case "birthday": { // 点击生日确认页面
                        BigDataTrack.logMinorEvent("fill_birthday_kill", "");
                        break;
                    }
                    case "third_review": { // 第三方认证页面
                        BigDataTrack.logMinorEvent("verify_kill", "");
                        break;
                    }
                    case "is_adult": { // 认证成功页面
                        BigDataTrack.logMinorEvent("success_pass", "blank");
                        break;
                    }
                }
                removeWindow();
            }
        });
        initChildView(layout);
        mWindow = layout;
    }

    public void removeWindow() {
        // Does nothing before the first createWindow or without an activity.
        if (mWindow != null && mActivity != null) {
            // 是否可以直接隐藏
            if (canHide) {
                removeAndCallback();
            }
        }
    }

    private void removeAndCallback() {
        // Posted to the UI thread. It detaches the overlay, clears isShow so the next showWindow
        // adds it again, and then fires the close callback.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup)((ViewGroup)mActivity.findViewById(android.R.id.content)).getChildAt(0)).removeView(mWindow);
                isShow = false;
                // 进行回调
                XinydMinorUtils.closeWindowAndCallback();
            }
        });
    }

    private void initChildView(RelativeLayout parentLayout) {
        // Each page gets its own preference name, built from the game ID plus a fixed suffix.
        ageConfirmationView = new AgeConfirmationView(mActivity, parentLayout, Constant.gameID + "_age_confirmation");
        ageMissingView = new AgeMissingView(mActivity, parentLayout, Constant.gameID + "_age_missing");
        ageSecondaryComfirmationView = new AgeSecondaryComfirmationView(mActivity, parentLayout, Constant.gameID + "_age_secondary_confirmation");
        ageAuthenticationView = new AgeAuthenticationView(mActivity, parentLayout, Constant.gameID + "_age_authentication");
        ageAuthFailedView = new AgeAuthFailedView(mActivity, parentLayout, Constant.gameID + "_age_auth_failed");
        ageAuthSuccessView = new AgeAuthSuccessView(mActivity, parentLayout, Constant.gameID + "_age_auth_success");
        // Every page starts hidden; showChildView reveals only the requested one.
        hideAllChildView();
    }

    private void hideAllChildView() {
        if (ageConfirmationView != null) {
            ageConfirmationView.showOrHide(false);
        }

        if (ageSecondaryComfirmationView != null) {
            ageSecondaryComfirmationView.showOrHide(false);
        }

        if (ageMissingView != null) {
            ageMissingView.showOrHide(false);
        }

        if (ageAuthenticationView != null) {
            ageAuthenticationView.showOrHide(false);
        }

        if (ageAuthFailedView != null) {
            ageAuthFailedView.showOrHide(false);
        }

        if (ageAuthSuccessView != null) {
            ageAuthSuccessView.showOrHide(false);
        }

        // Each page change starts out closable; showChildView sets it to false again for the pages
        // that must not be dismissed.
        canHide = true;
    }

    /**
     * Lets outside code change whether the overlay can be closed; the next hideAllChildView resets
     * it to true.
     */
    public void setCanHide(boolean canHide) {
        this.canHide = canHide;
    }
}
