package com.bravalio.platform.android.minor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravalio.platform.android.example.ExampleGameActivity;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.server.MinorServer;

/**
 * The module as the example game joins it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AgeCheckFlowTest {
    private HttpServer server;
    private Activity game;

    /** Starts the stand-in server and the example game, and waits for the first page. */
    private void start(String firstPage, String panel) throws Exception {
        // Port 0 lets the system pick a free port, which is read back on the next lines.
        server = MinorServer.start(0, firstPage);
        // The static view would otherwise survive from an earlier test and point at that test's
        // activity.
        XinydMinorUtils.minorAuthenticationView = null;
        String url = "http://localhost:" + server.getAddress().getPort() + "/";
        game = Robolectric.buildActivity(ExampleGameActivity.class, new Intent().putExtra("minorUrl", url)).setup().get();
        await(() -> shown(panel));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void startShowsTheBirthdayPageOverTheGame() throws Exception {
        start("birthday", "ageConfirmation");
        ViewGroup root = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        // The game's root RelativeLayout holds exactly one child, the overlay.
        assertEquals(1, root.getChildCount());
        assertTrue(root.getChildAt(0).findViewWithTag("ageConfirmation").isShown());
        assertEquals("Your birthday", text("acTitle"));
        assertEquals("Confirm", text("acConfirmText"));
    }

    @Test
    public void adultBirthdayIsCheckedTwiceAndPasses() throws Exception {
        start("birthday", "ageConfirmation");
        // The background colour is recorded before a date is chosen, so the later check can see it
        // change once a date is set.
        int idle = colour("acConfirmBg");
        view("acConfirmBg").performClick();
        settle();
        // Confirming without a date does not lead to the double-check page.
        assertFalse(shown("ageSecondaryConfirmation"));

        pickDate(LocalDate.of(2000, 1, 1));
        // The picker field shows the date as year/month/day without padding, while the server's
        // body uses 2000-01-01.
        assertEquals("2000/1/1", text("acBirthdyText"));
        assertNotEquals(idle, colour("acConfirmBg"));
        view("acConfirmBg").performClick();
        await(() -> shown("ageSecondaryConfirmation"));
        assertTrue(shown("ageConfirmation"));
        assertEquals("Your birthday: 2000-01-01", text("ascContent"));

        for (int second = 5; second > 0; second--) {
            assertEquals("Confirm(" + second + ")", text("ascConfirmText"));
            view("ascConfirmBg").performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        settle();
        assertFalse(shown("is_adult_panel"));
        assertEquals("Confirm", text("ascConfirmText"));
        view("ascConfirmBg").performClick();
        await(() -> shown("is_adult_panel"));
        assertEquals("Age confirmed", text("is_adult_title"));
        assertEquals("Play", text("is_adult_button_text"));

        view("is_adult_button").performClick();
        // The adult page's button removes the overlay, and the callback runs exactly once. The
        // following showWindow shows that the same view can open again.
        await(() -> view("is_adult_panel") == null);
        assertEquals(1, closes());
        XinydMinorUtils.showWindow(new HashMap<String, String>());
        await(() -> shown("ageConfirmation"));
    }

    @Test
    public void minorBirthdayGoesToThirdReviewThenToABan() throws Exception {
        start("birthday", "ageConfirmation");
        // A birthday ten years back is under 18, so the server answers with third_review.
        pickDate(LocalDate.now().minusYears(10));
        view("acConfirmBg").performClick();
        await(() -> shown("ageSecondaryConfirmation"));
        // Five idled seconds run the whole countdown out in one step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        view("ascConfirmBg").performClick();
        await(() -> shown("third_review_panel"));
        assertEquals("Verify your age", text("third_review_title"));

        view("third_review_button").performClick();
        await(() -> shown("third_review_failed_panel"));
        assertEquals("Your age could not be verified.", text("third_review_failed_body"));
        // An outside tap does not close the failed page.
        overlay().performClick();
        settle();
        assertTrue(shown("third_review_failed_panel"));

        view("third_review_failed_button").performClick();
        await(() -> shown("ageConfirmation"));
        // The server sets the ban 90 seconds ahead, which shows as 01:30. A few real seconds may
        // pass before the check, hence the accepted range 01:20 to 01:39.
        assertTrue(text("acBanText"), text("acBanText").matches("You can try again in 01:[23]\\d\\."));
        String before = text("acBanText");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two idled seconds change the text, so the countdown runs on the main looper.
        assertNotEquals(before, text("acBanText"));

        overlay().performClick();
        settle();
        // After the outside tap and 90 idled seconds, which is past the ban time, the page is gone
        // and the callback has run once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        settle();
        assertNull(view("ageConfirmation"));
        assertEquals(1, closes());
    }

    @Test
    public void backReturnsToTheBirthdayPageWhichAnOutsideTapCloses() throws Exception {
        start("birthday", "ageConfirmation");
        pickDate(LocalDate.of(2000, 1, 1));
        view("acConfirmBg").performClick();
        await(() -> shown("ageSecondaryConfirmation"));
        overlay().performClick();
        // On the double-check page an outside tap does nothing.
        assertTrue(shown("ageSecondaryConfirmation"));

        view("ascBack").performClick();
        // This is checked with no settle, so Back needs no request.
        assertFalse(shown("ageSecondaryConfirmation"));
        assertTrue(shown("ageConfirmation"));
        overlay().performClick();
        settle();
        assertNull(view("ageConfirmation"));
        assertEquals(1, closes());
    }

    @Test
    public void missingBirthdayPageMarksItsRedPartAndCannotBeClosed() throws Exception {
        // The delay_birthday first page marks its red_body sentence with a single colour span and
        // cannot be closed. It stays open even after going to the double-check page and back, and
        // the callback never runs.
        start("delay_birthday", "ageMissing");
        Spanned body = (Spanned) ((TextView) view("amContent")).getText();
        ForegroundColorSpan[] spans = body.getSpans(0, body.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0xffdd2020, spans[0].getForegroundColor());
        assertEquals("Fill it in before you play on.",
                body.subSequence(body.getSpanStart(spans[0]), body.getSpanEnd(spans[0])).toString());
        overlay().performClick();
        settle();
        assertTrue(shown("ageMissing"));

        pickDate(LocalDate.of(2000, 1, 1));
        view("amConfirmBg").performClick();
        await(() -> shown("ageSecondaryConfirmation"));
        assertTrue(shown("ageMissing"));
        view("ascBack").performClick();
        overlay().performClick();
        settle();
        assertTrue(shown("ageMissing"));
        assertEquals(0, closes());
    }

    @Test
    public void banTextCountsDownOnlyWhileTheBanLasts() throws Exception {
        start("birthday", "ageConfirmation");
        MinorAuthenticationView view = XinydMinorUtils.minorAuthenticationView;
        // The placeholders X1 to X4 become two-digit days, hours, minutes and seconds.
        String ban = "{X1}d {X2}h {X3}m {X4}s";
        long now = System.currentTimeMillis() / 1000;
        JSONObject page = new JSONObject().put("windows_type", "birthday")
                .put("windows", new JSONObject().put("title", "Banned")).put("ban_text", ban);

        // A reply is fed straight to the view with no request, so windows_type is null. 90061
        // seconds is 1 d 1 h 1 m 1 s, and the view shows one second less.
        view.showWindow(page.put("ban_time", now + 90061), null);
        settle();
        assertEquals("01d 01h 01m 00s", text("acBanText"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01d 01h 00m 59s", text("acBanText"));

        // With the ban already over, the template is shown raw with its placeholders.
        view.showWindow(page.put("ban_time", now - 10), null);
        settle();
        assertEquals(ban, text("acBanText"));
        // Removal is needed because the same JSONObject is reused and would keep the old ban_time.
        page.remove("ban_time");
        view.showWindow(page.put("ban_text", "Banned for now"), null);
        settle();
        assertEquals("Banned for now", text("acBanText"));
    }

    /**
     * The overlay's top view: clicking it stands for a tap outside the page.
     */
    private View overlay() {
        return ((ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private View view(String name) {
        // Returns null when no view has the tag, for example after the overlay is removed.
        return game.findViewById(android.R.id.content).findViewWithTag(name);
    }

    private boolean shown(String name) {
        View view = view(name);
        // isShown is false when the view or any ancestor is hidden, so a hidden panel counts as
        // not shown even while it is still attached.
        return view != null && view.isShown();
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private int colour(String name) {
        // This assumes a plain colour background, such as setBackgroundColor gives.
        return ((ColorDrawable) view(name).getBackground()).getColor();
    }

    private long closes() {
        // Each close runs the example's callback, which logs this exact line once.
        return ShadowLog.getLogsForTag("bravalio").stream()
                .filter(log -> log.msg.equals("age check closed, the game goes on")).count();
    }

    private void pickDate(LocalDate date) throws InterruptedException {
        // Opens the date field of whichever birthday page is showing.
        view(shown("ageMissing") ? "amBirthdyText" : "acBirthdyText").performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so January 2000 is updateDate(2000, 0, 1).
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Lets a request that might have been sent come back. */
    private void settle() throws InterruptedException {
        // A real sleep gives the worker thread's HTTP round trip time to finish. It is used where
        // the test expects nothing to change, so await cannot be used.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 s), draining the looper each time. The final
        // assert fails the test if the condition never holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
