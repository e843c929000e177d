package com.bravalio.platform.android.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.minor.XinydMinorUtils;
import com.bravalio.platform.android.utils.XinydUtils;

import java.util.HashMap;

/**
 * The game's part: a root layout, the settings, the callback, and the first request. The
 * server's address comes in the intent's "minorUrl".
 */
public class ExampleGameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new RelativeLayout(this));
        Constant.activity = this;
        Constant.gameID = "demo";
        Constant.minorUrl = getIntent().getStringExtra("minorUrl");
        XinydMinorUtils.closeCallback = () -> XinydUtils.logD("age check closed, the game goes on");
        XinydMinorUtils.showWindow(new HashMap<String, String>());
    }
}
