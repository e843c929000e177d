/*
 * Sends each age-check request to the server and passes the answer to a single
 * MinorAuthenticationView held in a static field. showWindow creates that view on first use. A
 * worker thread then form-encodes the params, POSTs them to Constant.minorUrl, parses the JSON
 * reply and hands it to the view together with the windows_type that was sent. Constant.minorUrl
 * must be set before the first call. closeWindowAndCallback runs the game's closeCallback, and
 * changeViewCanHide forwards to the view.
 */
package com.bravalio.platform.android.minor;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utils.XinydUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Entry of the age-check module: asks the server which page comes next and shows it.
 */
public class XinydMinorUtils {
    // Called when the overlay closes; the game sets it.
    public static Runnable closeCallback;

    static MinorAuthenticationView minorAuthenticationView;

    /**
     * Posts params (windows_type, input_data) as a form to Constant.minorUrl on a worker thread and
     * shows the page of the answer.
     */
    public static void showWindow(final HashMap<String, String> params) {
        // The view is created once and reused, also after the overlay closes. The tests set the
        // field to null to start fresh.
        if (minorAuthenticationView == null) {
            minorAuthenticationView = new MinorAuthenticationView();
        }
        // Captured before the thread starts, so the request ends at the view that existed at call
        // time even if the static field is reset meanwhile.
        final MinorAuthenticationView view = minorAuthenticationView;
        new Thread(() -> {
            try {
                // Pairs are joined with '&' in HashMap order, with keys and values URL-encoded.
                // For example, windows_type=birthday gives "windows_type=birthday". An empty map
                // sends an empty body.
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    // A null value makes URLEncoder throw, which lands in the catch below, so no
                    // request is sent.
                    form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(Constant.minorUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                String answer;
                // For an HTTP error status getInputStream throws, so no page is shown.
                try (InputStream in = connection.getInputStream()) {
                    answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                // Called on the worker thread. The windows_type is null for an empty first
                // request.
                view.showWindow(new JSONObject(answer), params.get("windows_type"));
            } catch (Exception e) {
                // Any failure, such as a null or bad URL, no connection or a reply that is not
                // JSON, is only logged. The overlay stays as it was and closeCallback does not
                // run.
                XinydUtils.logD("age request failed -> " + e);
            }
        }).start();
    }

    public static void closeWindowAndCallback() {
        if (closeCallback != null) {
            closeCallback.run();
        }
    }

    /**
     * This needs an earlier showWindow call, because the view is created only there. Before that
     * the field is null and this call throws.
     */
    public static void changeViewCanHide(boolean canHide) {
        minorAuthenticationView.setCanHide(canHide);
    }
}
