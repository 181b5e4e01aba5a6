/*
 * Shows the privacy-policy layout in a title-less dialog that its confirm button dismisses. It
 * stays cancelable, so back also closes it.
 */
package com.dranotia.android.skep.worker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.dranotia.android.skep.worker.R;

/**
 * The privacy policy, closed with its confirm button.
 */
public class PrivacyDialog extends Dialog {

    public PrivacyDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_privacy);

        findViewById(R.id.button_privacy_confirm).setOnClickListener(v -> dismiss());
    }
}
