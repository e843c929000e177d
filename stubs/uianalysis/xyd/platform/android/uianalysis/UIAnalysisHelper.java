// Replacement for the outside UI library, which no registry serves: only the members the pages call.
package xyd.platform.android.uianalysis;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import xyd.platform.android.uianalysis.widget.CustomRelativeLayout;
import xyd.platform.android.uianalysis.widget.CustomTextView;

/**
 * Builds the views of a page description and finds them by name. A node has a name, a type
 * ("layout" or "text"), x, y, w and h in dp (w, h: -1 fills the parent, left out wraps the content),
 * text, textSize and textColor for text, images (colours, the first shown) and children for
 * layouts, and click: the name of a listener from initListeners().
 */
public class UIAnalysisHelper {
    private final Activity activity;
    private final HashMap<String, View> views = new HashMap<String, View>();

    UIAnalysisHelper(Activity activity) {
        this.activity = activity;
    }

    public View getViewByName(String name) {
        return views.get(name);
    }

    View build(String prefName, HashMap<String, View.OnClickListener> listeners) {
        try (InputStream in = activity.getAssets().open(prefName + ".json")) {
            return create(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)), listeners);
        } catch (Exception e) {
            throw new IllegalStateException("page description " + prefName, e);
        }
    }

    private View create(JSONObject node, HashMap<String, View.OnClickListener> listeners) throws Exception {
        View view;
        if ("text".equals(node.optString("type"))) {
            CustomTextView text = new CustomTextView(activity);
            text.setText(node.optString("text"));
            text.setTextSize(node.optInt("textSize", 16));
            text.setTextColor(Color.parseColor(node.optString("textColor", "#202020")));
            text.setGravity(Gravity.CENTER);
            view = text;
        } else {
            CustomRelativeLayout layout = new CustomRelativeLayout(activity, node.optJSONArray("images"));
            JSONArray children = node.optJSONArray("children");
            for (int i = 0; children != null && i < children.length(); i++) {
                layout.addView(create(children.getJSONObject(i), listeners));
            }
            view = layout;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size(node, "w"), size(node, "h"));
        params.setMargins(dp(node.optInt("x")), dp(node.optInt("y")), 0, 0);
        view.setLayoutParams(params);
        if (node.has("click")) {
            view.setOnClickListener(listeners.get(node.getString("click")));
        }
        String name = node.optString("name");
        view.setTag(name);
        views.put(name, view);
        return view;
    }

    private int size(JSONObject node, String key) {
        int size = node.optInt(key, -2);
        return size < 0 ? size : dp(size);
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
