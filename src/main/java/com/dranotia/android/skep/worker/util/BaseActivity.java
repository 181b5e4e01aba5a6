package com.dranotia.android.skep.worker.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dranotia.android.skep.worker.activity.intro.SplashActivity;
import com.dranotia.android.skep.worker.util.network.ApiListener;

/**
 * The app's screens: API results arrive through sendResult, and screens move on with moveActivity,
 * which records each move in ActivityStackManager.
 */
public class BaseActivity extends Activity implements ApiListener {
    /**
     * True while the screen has deliberately sent the user to a system screen (settings, a
     * permission or admin request) and waits for the return.
     */
    protected boolean bool_move = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A screen restored without a launch through Splash (no stack in this process) starts again
        // from Splash.
        if (useSplashStackCheck() && !ActivityStackManager.getInstance().hasStack()) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Whether this screen needs the stack that Splash makes; Splash itself does not.
     */
    protected boolean useSplashStackCheck() {
        return true;
    }

    @Override
    public void sendResult(String type, int resultCode, Object... data) {
    }

    public void moveActivity(Class<?> cls) {
        moveActivity(cls, null);
    }

    public void moveActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) intent.putExtras(bundle);
        startActivity(intent);
        ActivityStackManager.getInstance().addStack(cls.getName());
        finish();
    }
}
