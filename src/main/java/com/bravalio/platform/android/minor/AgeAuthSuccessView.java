/*
 * Age-check page for a confirmed adult; it changes only the windows_type, which prefixes its view
 * names and is what its button posts.
 */
package com.bravalio.platform.android.minor;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * 认证成功页面
 */
public class AgeAuthSuccessView extends AgeAuthenticationView {
    public AgeAuthSuccessView(Activity mActivity, RelativeLayout parentLayout, String prefName) {
        super(mActivity, parentLayout, prefName);
    }

    @Override
    protected String windowsType() {
        return "is_adult";
    }
}
