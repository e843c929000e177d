// Replacement for the outside UI library, which no registry serves: only the members the pages call.
package xyd.platform.android.uianalysis;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.HashMap;

/**
 * A page built from the description assets/<prefName>.json into parentLayout.
 */
public abstract class UIAnalysisView {
    protected Activity mActivity;
    protected UIAnalysisHelper uiAnalysisHelper;

    public UIAnalysisView(Activity mActivity, RelativeLayout parentLayout, String prefName) {
        this.mActivity = mActivity;
        uiAnalysisHelper = new UIAnalysisHelper(mActivity);
        parentLayout.addView(uiAnalysisHelper.build(prefName, initListeners()));
        findViewByID();
    }

    public abstract void findViewByID();

    public abstract HashMap<String, View.OnClickListener> initListeners();
}
