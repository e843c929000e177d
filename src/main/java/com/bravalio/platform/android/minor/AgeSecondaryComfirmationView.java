/*
 * Shows a second check of the birthday before it is submitted. loadData takes the birthday from
 * the data's "age", fills the texts and both button labels, prepares the countdown task, and then
 * shows the page. Every show starts a five-second lock: confirm shows its label with a shrinking
 * counter and ignores taps until canClick turns true. Back hides the page and tells the window
 * utility whether the overlay may be hidden, based on which page opened this one. Confirm sends
 * the stored age unchanged with type "birthday_double_check".
 */
package com.bravalio.platform.android.minor;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravalio.platform.android.track.BigDataTrack;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import xyd.platform.android.uianalysis.UIAnalysisView;
import xyd.platform.android.uianalysis.widget.CustomRelativeLayout;
import xyd.platform.android.uianalysis.widget.CustomTextView;

/**
 * 生日二次确认页面
 *
 * Second birthday check. Confirm is locked for a few seconds each time the page is shown. from
 * records which page opened it.
 */
public class AgeSecondaryComfirmationView extends UIAnalysisView {
    private CustomRelativeLayout ageSecondaryConfirmation;
    private CustomTextView title;
    private CustomTextView content;
    private CustomTextView tip;
    private CustomTextView backText;
    private CustomRelativeLayout confirmBtn;
    /**
     * Filled from the data's "age" by loadData and sent back as is, with no unit conversion here.
     * A value of 0 keeps confirm unusable.
     */
    private long selectTimestamp;
    /**
     * windows_type of the opening page, set by the overlay right after loadData; the back handler
     * compares it with "birthday".
     */
    private String from;
    private CustomTextView confirmText;


    public AgeSecondaryComfirmationView(Activity mActivity, RelativeLayout parentLayout, String prefName) {
        super(mActivity, parentLayout, prefName);
    }

    /**
     * Bound to the main looper, so countdown steps run on the UI thread and can change views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable countdownTask;
    /**
     * Set to 5 by startCountdown and to 0 by cancelCountdown; it counts down by one per run of
     * countdownTask.
     */
    private int remainingSeconds = -1;//剩余秒数
    /**
     * Confirm label without the counter; the countdown appends "(n)" to it and restores it when
     * done.
     */
    private String origConfirmText;
    /**
     * Turns true only when the countdown reaches 0; it is reset to false in loadCountdownData.
     */
    private boolean canClick = false;

    @Override
    public void findViewByID() {
        ageSecondaryConfirmation = (CustomRelativeLayout) uiAnalysisHelper.getViewByName("ageSecondaryConfirmation");
        ageSecondaryConfirmation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拦截点击，避免传到外层窗口
            }
        });

        title = (CustomTextView) uiAnalysisHelper.getViewByName("ascTitle");
        content = (CustomTextView) uiAnalysisHelper.getViewByName("ascContent");
        tip = (CustomTextView) uiAnalysisHelper.getViewByName("ascTipText");
        backText = (CustomTextView) uiAnalysisHelper.getViewByName("ascBackText");
        confirmBtn = (CustomRelativeLayout)uiAnalysisHelper.getViewByName("ascConfirmBg");
        confirmText = (CustomTextView) uiAnalysisHelper.getViewByName("ascConfirmText");
    }

    @Override
    public HashMap<String, View.OnClickListener> initListeners() {
        HashMap<String, View.OnClickListener> clickListener = new HashMap<String, View.OnClickListener>();
        clickListener.put("backAction", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BigDataTrack.logMinorEvent("check_birthday_return", "");
                showOrHide(false);
                // Passes true only when this page was opened from the "birthday" page; any other
                // opener gives false.
                XinydMinorUtils.changeViewCanHide(from.equals("birthday"));
            }
        });

        clickListener.put("confirmAction", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both conditions are needed: a birthday must be loaded and the five-second lock
                // must be over.
                if (selectTimestamp != 0 && canClick) {
                    // 按钮被点击了,要执行对应的操作
                    BigDataTrack.logMinorEvent("check_birthday_confirm", "");
                    try{
                        JSONObject jsonInputData = new JSONObject();
                        jsonInputData.put("age", selectTimestamp);
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("windows_type", "birthday_double_check");
                        params.put("input_data", jsonInputData.toString());
                        XinydMinorUtils.showWindow(params);
                    } catch (Exception e) {

                    }
                }
            }
        });
        return clickListener;
    }

    public void loadData(JSONObject data) {
        try {
            // optLong returns 0 when "age" is absent, which leaves confirm permanently ignored for
            // this load.
            selectTimestamp = data.optLong("age");
            JSONObject windows = data.optJSONObject("windows");
            if (windows != null && windows.length() > 0) {
                title.setText(windows.optString("title", ""));
                content.setText(windows.optString("body", ""));
                tip.setText(windows.optString("tip_text", ""));

                JSONArray buttonArr = windows.optJSONArray("button");
                if (buttonArr != null && buttonArr.length() > 0) {
                    // Entry 0 is the back button and entry 1 is the confirm button; the order is
                    // fixed.
                    JSONObject backButton = buttonArr.getJSONObject(0);
                    if (backButton != null && backButton.length() > 0) {
                        backText.setText(backButton.optString("text", ""));
                    }

                    JSONObject confirmButton = buttonArr.getJSONObject(1);
                    if (confirmButton != null && confirmButton.length() > 0) {
                        // The confirm label is not shown directly; the countdown task writes it
                        // with the counter appended.
                        origConfirmText = confirmButton.optString("text", "");
                    }
                }
                // Must run before showOrHide(true) below, because startCountdown posts the
                // countdownTask created here and relies on the button already being locked.
                loadCountdownData();
            }
        } catch (Exception e) {
            // 解析异常
        }

        showOrHide(true);
    }

    /**
     * 显示隐藏view
     */
    public void showOrHide(boolean flag) {
        // 显示
        if (flag) {
            ageSecondaryConfirmation.setVisibility(View.VISIBLE);
            // The lock restarts on every show, so even a page that was shown before waits five
            // seconds again.
            startCountdown();
        } else {
            ageSecondaryConfirmation.setVisibility(View.GONE);
            // Stops pending countdown steps so a hidden page is not updated further.
            cancelCountdown();
        }
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Builds the countdown step and locks the button, but does not start anything; startCountdown
     * posts it.
     */
    private void loadCountdownData() {
        confirmBtn.changeImageByIndex(0);
        canClick = false;
        // 创建一个定时器
        countdownTask = new Runnable() {
            @Override
            public void run() {
                // Trace: starting at 5, the labels shown are "(5)", "(4)", "(3)", "(2)", "(1)",
                // one second apart. The next run sees 0, restores the label, switches the image
                // and unlocks, about five seconds after the page was shown.
                if (remainingSeconds > 0) {
                    confirmText.setText(origConfirmText + "(" + remainingSeconds + ")");
                    remainingSeconds--;
                    handler.postDelayed(this, 1000);
                } else {
                    // 倒计时结束
                    confirmText.setText(origConfirmText);
                    confirmBtn.changeImageByIndex(1);
                    canClick = true;
                }
            }
        };
    }

    private void startCountdown() {
        // 开始倒计时
        remainingSeconds = 5;
        // post runs the first step on the next loop pass, so "(5)" appears at once.
        handler.post(countdownTask);
    }

    private void cancelCountdown() {
        // 取消倒计时
        if (countdownTask != null) {
            handler.removeCallbacks(countdownTask);
            // Dropping the count to 0 means a step that still runs will go straight to the
            // finished branch, not continue counting.
            remainingSeconds = 0;
        }
    }
}
