// Replacement for the outside UI library, which no registry serves: only the members the pages call.
package xyd.platform.android.uianalysis.widget;

import android.content.Context;
import android.widget.TextView;

/**
 * A text node.
 */
public class CustomTextView extends TextView {
    public CustomTextView(Context context) {
        super(context);
    }
}
