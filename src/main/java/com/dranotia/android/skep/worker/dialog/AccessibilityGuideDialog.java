/*
 * Shows a title-less dialog that back presses and outside taps can't close, so the user leaves it
 * only through its confirm button, which hands the click to the listener the screen set.
 */
package com.dranotia.android.skep.worker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dranotia.android.skep.worker.R;

/**
 * Explains the accessibility step; its confirm button runs the listener the screen gives.
 */
public class AccessibilityGuideDialog extends Dialog {
    /**
     * Read when the button is clicked, so it may be set before or after show. The button never
     * dismisses the dialog itself, so the listener has to.
     */
    private View.OnClickListener confirmListener;

    public AccessibilityGuideDialog(Context context) {
        super(context);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_accessibility_guide);
        setCancelable(false);

        findViewById(R.id.button_guide_confirm).setOnClickListener(v -> {
            if (confirmListener != null) confirmListener.onClick(v);
        });
    }
}
