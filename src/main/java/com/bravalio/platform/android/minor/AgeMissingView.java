/*
 * Shows the page for filling in a birthday that was skipped earlier. It uses the same flow as the
 * birthday entry page: bind widgets, register the "selectTime" and "confimAction" handlers, then
 * loadData fills texts and shows the page. The body text gets the "red_body" substring coloured
 * red. A picked date is kept in selectTimestamp as epoch milliseconds. Confirm logs the choice and
 * asks the window utility for a "delay_birthday" window with the birthday in seconds. No countdown
 * is involved.
 */
package com.bravalio.platform.android.minor;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravalio.platform.android.track.BigDataTrack;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import xyd.platform.android.uianalysis.UIAnalysisView;
import xyd.platform.android.uianalysis.widget.CustomRelativeLayout;
import xyd.platform.android.uianalysis.widget.CustomTextView;

/**
 * 补填生日页面
 *
 * Page for filling in a birthday that was not given earlier. selectTimestamp stays 0 until a
 * date is picked.
 */
public class AgeMissingView extends UIAnalysisView {
    /**
     * Root of the page; showOrHide toggles its visibility.
     */
    private CustomRelativeLayout ageMissing;
    private CustomTextView titleView;
    private CustomTextView contentView;
    private CustomTextView timeView;
    private CustomRelativeLayout confirmBtn;
    private CustomTextView confirmText;
    /**
     * Epoch milliseconds of the picked date; it stays 0 until the date picker callback runs, and
     * confirm is ignored while it is 0.
     */
    private long selectTimestamp = 0;

    public AgeMissingView(Activity mActivity, RelativeLayout parentLayout, String prefName) {
        super(mActivity, parentLayout, prefName);
    }

    @Override
    public void findViewByID() {
        ageMissing = (CustomRelativeLayout) uiAnalysisHelper.getViewByName("ageMissing");
        titleView = (CustomTextView) uiAnalysisHelper.getViewByName("amTitle");
        contentView = (CustomTextView) uiAnalysisHelper.getViewByName("amContent");
        timeView = (CustomTextView) uiAnalysisHelper.getViewByName("amBirthdyText");
        confirmBtn = (CustomRelativeLayout)uiAnalysisHelper.getViewByName("amConfirmBg");
        confirmText = (CustomTextView) uiAnalysisHelper.getViewByName("amConfirmText");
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
                // Confirm is a no-op until a date has been picked.
                if (selectTimestamp != 0) {
                    // 按钮被点击了,要执行对应的操作
                    BigDataTrack.logMinorEvent("delay_birthday_confirm", String.valueOf(selectTimestamp));
                    try{
                        JSONObject jsonInputData = new JSONObject();
                        // Sends seconds: the milliseconds value divided by 1000, for example
                        // 946684800000 becomes 946684800.
                        jsonInputData.put("age", selectTimestamp/1000);
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("windows_type", "delay_birthday");
                        params.put("input_data", jsonInputData.toString());
                        // Requests the next window with type "delay_birthday". Exceptions from
                        // building the JSON are swallowed.
                        XinydMinorUtils.showWindow(params);
                    } catch (Exception e) {

                    }
                }
            }
        });
        return clickListener;
    }

    /**
     * Texts update only when "windows" is a non-empty object, and missing keys become empty
     * strings. The page is shown even if parsing threw.
     */
    public void loadData(JSONObject data) {
        try {
            JSONObject windows = data.optJSONObject("windows");
            if (windows != null && windows.length() > 0) {
                titleView.setText(windows.optString("title", ""));

                String content = windows.optString("body", "");
                String redContent = windows.optString("red_body", "");
                SpannableStringBuilder spannableString = new SpannableStringBuilder(content);
                // Only the first occurrence is coloured. Example: body "Please fill by today" with
                // red_body "today" gives a span from 15 to 20. An empty red_body matches at 0 and
                // gives an empty span, so nothing is coloured.
                int startIndex = content.indexOf(redContent);
                int endIndex = startIndex + redContent.length();
                // indexOf returns -1 when red_body is not in the body; the text is then set
                // without colour.
                if (startIndex >= 0) {
                    ForegroundColorSpan redColorSpan = new ForegroundColorSpan(Color.parseColor("#dd2020"));
                    spannableString.setSpan(redColorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                contentView.setText(spannableString);

                JSONArray buttonArr = windows.optJSONArray("button");
                if (buttonArr != null && buttonArr.length() > 0) {
                    // Only the first button entry supplies the confirm label.
                    JSONObject firstButton = buttonArr.getJSONObject(0);
                    if (firstButton != null && firstButton.length() > 0) {
                        confirmText.setText(firstButton.optString("text", ""));
                    }
                }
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
            ageMissing.setVisibility(View.VISIBLE);
        } else {
            ageMissing.setVisibility(View.GONE);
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

        DatePickerDialog datePickerDialog = new DatePickerDialog(mActivity, (view, selectedYear, selectedMonth, dayOfMonth) -> {
            // Calendar months are zero-based; the +1 makes the visible date read naturally, for
            // example month 11 shows as 12.
            String dateString = selectedYear + "/" + (selectedMonth + 1) + "/" + dayOfMonth;

            if (timeView != null) {
                timeView.setText(dateString);
            }
            // The stored timestamp keeps the current time of day and default time zone, because
            // set changes only the date fields.
            Calendar selectedCalendar = Calendar.getInstance();
            selectedCalendar.set(selectedYear, selectedMonth, dayOfMonth);
            selectTimestamp = selectedCalendar.getTimeInMillis();
            if (selectTimestamp != 0) {
                // Switches the confirm button to its active image, index 1, once a date exists.
                confirmBtn.changeImageByIndex(1);
                BigDataTrack.logMinorEvent("delay_birthday_fill", String.valueOf(selectTimestamp));
            }
        }, year, month, day);

        datePickerDialog.show();
    }
}
