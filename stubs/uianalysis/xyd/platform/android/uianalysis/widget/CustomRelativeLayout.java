// Replacement for the outside UI library, which no registry serves: only the members the pages call.
package xyd.platform.android.uianalysis.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import org.json.JSONArray;

/**
 * A layout node; its images are solid colours, and the first is shown at start.
 */
public class CustomRelativeLayout extends RelativeLayout {
    private final JSONArray images;

    public CustomRelativeLayout(Context context, JSONArray images) {
        super(context);
        this.images = images;
        changeImageByIndex(0);
    }

    public void changeImageByIndex(int index) {
        if (images != null && index < images.length()) {
            setBackgroundColor(Color.parseColor(images.optString(index)));
        }
    }
}
