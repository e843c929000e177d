/*
 * Age-check page for a failed third-party check; it changes only the windows_type, which prefixes
 * its view names and is what its button posts.
 */
package com.bravalio.platform.android.minor;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * 第三方认证失败页面
 */
public class AgeAuthFailedView extends AgeAuthenticationView {
    public AgeAuthFailedView(Activity mActivity, RelativeLayout parentLayout, String prefName) {
        super(mActivity, parentLayout, prefName);
    }

    @Override
    protected String windowsType() {
        return "third_review_failed";
    }
}
