/*
 * Shows the birthday entry page inside the shared overlay. findViewByID binds the named widgets,
 * initListeners supplies the click handlers keyed by action name, and loadData fills the texts and
 * then makes the page visible. Picking a date in the system date picker stores its epoch
 * milliseconds in selectTimestamp and switches the confirm button image. Confirm then logs the
 * choice and asks the window utility for the next window, sending the birthday in seconds. When
 * the data carries a future ban time, a one-second CountDownTimer fills the ban text template
 * until the ban ends, and then a new window is requested.
 */
package com.bravalio.platform.android.minor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravalio.platform.android.track.BigDataTrack;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import xyd.platform.android.uianalysis.UIAnalysisView;
import xyd.platform.android.uianalysis.widget.CustomRelativeLayout;
import xyd.platform.android.uianalysis.widget.CustomTextView;

/**
 * 点击生日页面
 *
 * Birthday entry page with an optional ban countdown. selectTimestamp stays 0 until a date is
 * picked, and 0 means "nothing chosen".
 */
public class AgeConfirmationView extends UIAnalysisView {
    /**
     * Root of the page: showOrHide toggles its visibility, and the countdown checks isShown on it
     * to decide whether to keep running.
     */
    private CustomRelativeLayout ageConfirmation;
    private CustomTextView titleView;
    private CustomTextView contentView;
    private CustomTextView timeView;
    private CustomTextView banText;
    /**
     * Template holding the {X1}..{X4} placeholders. Each tick rebuilds the text from this
     * untouched copy, not from the last text shown.
     */
    private String banTextStr;
    private CustomRelativeLayout confirmBtn;
    private CustomTextView confirmText;
    /**
     * Epoch milliseconds of the picked date, set only by the date picker callback; confirm ignores
     * clicks while it is 0.
     */
    private long selectTimestamp = 0;

    public AgeConfirmationView(Activity mActivity, RelativeLayout parentLayout, String prefName) {
        super(mActivity, parentLayout, prefName);
    }

    /**
     * At most one timer runs at a time, because setBanTextByBanTime cancels the old one before
     * creating another.
     */
    private CountDownTimer countDownTimer;

    @Override
    public void findViewByID() {
        ageConfirmation = (CustomRelativeLayout) uiAnalysisHelper.getViewByName("ageConfirmation");
        // The empty listener consumes taps on the page so they never reach the overlay layout,
        // whose own click listener would try to close the whole window.
        ageConfirmation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拦截点击，避免传到外层窗口
            }
        });

        titleView = (CustomTextView) uiAnalysisHelper.getViewByName("acTitle");
        contentView = (CustomTextView) uiAnalysisHelper.getViewByName("acContent");
        timeView = (CustomTextView) uiAnalysisHelper.getViewByName("acBirthdyText");
        banText = (CustomTextView) uiAnalysisHelper.getViewByName("acBanText");
        confirmBtn = (CustomRelativeLayout)uiAnalysisHelper.getViewByName("acConfirmBg");
        confirmText = (CustomTextView) uiAnalysisHelper.getViewByName("acConfirmText");
    }

    @Override
    public HashMap<String, View.OnClickListener> initListeners() {
        HashMap<String, View.OnClickListener> clickListener = new HashMap<String, View.OnClickListener>();
        clickListener.put("selectTime", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeSelector();
            }
        });

        clickListener.put("confimAction", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until a date has been picked this is 0, so tapping confirm does nothing: no
                // event is logged and no window is requested.
                if (selectTimestamp != 0) {
                    // 按钮被点击了,要执行对应的操作
                    BigDataTrack.logMinorEvent("fill_birthday_confirm", String.valueOf(selectTimestamp));
                    try{
                        JSONObject jsonInputData = new JSONObject();
                        // The value is sent in seconds, not milliseconds; for example 946684800000
                        // ms becomes 946684800.
                        jsonInputData.put("age", selectTimestamp/1000);
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("windows_type", "birthday");
                        params.put("input_data", jsonInputData.toString());
                        // Requests the next window with type "birthday". Any exception while
                        // building the JSON is swallowed, and the page stays as it is.
                        XinydMinorUtils.showWindow(params);
                    } catch (Exception e) {

                    }
                }
            }
        });
        return clickListener;
    }

    /**
     * Texts change only when a non-empty "windows" object is present, and missing keys become
     * empty strings. The page is shown at the end even if parsing threw.
     */
    public void loadData(JSONObject data) {
        try {
            JSONObject windows = data.optJSONObject("windows");
            if (windows != null && windows.length() > 0) {
                titleView.setText(windows.optString("title", ""));
                contentView.setText(windows.optString("body", ""));

                JSONArray buttonArr = windows.optJSONArray("button");
                if (buttonArr != null && buttonArr.length() > 0) {
                    // Only the first button entry is read; any further entries are ignored.
                    JSONObject firstButton = buttonArr.getJSONObject(0);
                    if (firstButton != null && firstButton.length() > 0) {
                        confirmText.setText(firstButton.optString("text", ""));
                    }
                }
                // The countdown is set up only inside the windows branch, so data without
                // "windows" leaves the ban text and any earlier timer as they were.
                setCountdownView(data);
            }
        } catch (Exception e) {
            // 解析异常
        }
        showOrHide(true);
    }

    /**
     * 封禁状态显示
     */
    private void setCountdownView(JSONObject data) {
        try{
            // optLong yields 0 when "ban_time" is absent. 0 * 1000 minus the current time is
            // negative, so the plain ban text is shown with no countdown.
            long banTime = data.optLong("ban_time");
            banTextStr = data.optString("ban_text", "");
            setBanTextByBanTime(banTime);
        } catch(Exception e){

        }
    }

    /**
     * 根据封禁时间设置提示文字
     * 封禁时间：时间戳
     */
    private void setBanTextByBanTime(long banTime) {
        // ban_time is in epoch seconds. For example, a ban ending 90 s from now gives leftTime of
        // about 90000 ms, which is then counted down one second at a time.
        long leftTime = banTime*1000 - System.currentTimeMillis();
        // Cancels any earlier timer first, so that reloading the page never leaves two timers
        // writing to banText.
        destoryCountdown();
        if (leftTime > 0) {
            countDownTimer = new CountDownTimer(leftTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // A page that is hidden, or whose overlay or activity is gone, stops counting.
                    if (!ageConfirmation.isShown()) {
                        destoryCountdown();
                        return;
                    }
                    updateTimerText(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    // 倒计时结束时执行的操作
                    if (ageConfirmation.isShown()) {
                        // Fires only if the page is still on screen when the ban ends, and
                        // requests a window with an empty parameter map.
                        XinydMinorUtils.showWindow(new HashMap<>());
                    }
                }
            };
            countDownTimer.start();
        } else {
            // 不再显示倒计时
            banText.setText(banTextStr);
        }
    }

    /**
     * 更新后台提示的文字
     */
    private void updateTimerText(long millisUntilFinished) {
        // Example: 93784000 ms gives 93784 s, which splits into 1 day, 2 hours, 3 minutes and 4
        // seconds, shown as "01", "02", "03", "04".
        long seconds = millisUntilFinished / 1000;

        long days = seconds / (60 * 60 * 24);
        long hours = (seconds % (60 * 60 * 24)) / (60 * 60);
        long minutes = (seconds % (60 * 60)) / 60;
        long remainingSeconds = seconds % 60;

        // %02d pads to at least two digits, so a day count above 99 prints in three digits.
        String formattedDays = String.format(Locale.getDefault(), "%02d", days);
        String formattedHours = String.format(Locale.getDefault(), "%02d", hours);
        String formattedMinutes = String.format(Locale.getDefault(), "%02d", minutes);
        String formattedSeconds = String.format(Locale.getDefault(), "%02d", remainingSeconds);

        // replace swaps every occurrence of each placeholder. A template without a placeholder
        // simply leaves that unit out.
        String updatedText = banTextStr.replace("{X1}", formattedDays);
        updatedText = updatedText.replace("{X2}", formattedHours);
        updatedText = updatedText.replace("{X3}", formattedMinutes);
        updatedText = updatedText.replace("{X4}", formattedSeconds);

        banText.setText(updatedText);
    }

    /**
     * 显示隐藏view
     */
    public void showOrHide(boolean flag) {
        // 显示
        if (flag) {
            ageConfirmation.setVisibility(View.VISIBLE);
        } else {
            ageConfirmation.setVisibility(View.GONE);
        }
    }

    /**
     * 弹出日历，选择日期，更新界面
     */
    private void showTimeSelector() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // The dialog opens on today's date.
        DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, (view, selectedYear, selectedMonth, dayOfMonth) -> {
            // Months are zero-based in Calendar, hence the +1; selectedMonth 0 with day 15 in 2005
            // shows "2005/1/15".
            String dateString = selectedYear + "/" + (selectedMonth + 1) + "/" + dayOfMonth;

            if (timeView != null) {
                timeView.setText(dateString);
            }
            // The Calendar keeps the current time of day and the default time zone, because set
            // changes only year, month and day. The stored timestamp therefore includes the
            // current clock time.
            Calendar selectedCalendar = Calendar.getInstance();
            selectedCalendar.set(selectedYear, selectedMonth, dayOfMonth);
            selectTimestamp = selectedCalendar.getTimeInMillis();
            if (selectTimestamp != 0) {
                // Image index 1 is the active look of the confirm button; the same index is used
                // after a date is picked on the missing-birthday page.
                confirmBtn.changeImageByIndex(1);
                BigDataTrack.logMinorEvent("fill_birthday_fill", String.valueOf(selectTimestamp));
            }
        }, year, month, day);

        datePickerDialog.show();
    }

    /**
     * Nulling the field after cancel makes a second call a no-op; onTick also calls this when the
     * page is no longer shown.
     */
    private void destoryCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
