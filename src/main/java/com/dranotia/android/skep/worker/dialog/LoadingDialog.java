/*
 * Modal loading dialog with icon, title, message, a cancel button and three dots animated on the
 * main looper. onStart restarts the animation and makes the window full screen with the layout
 * centred, and dismiss removes the pending callback before closing. Every 500 ms the runnable
 * highlights one dot in turn and reschedules itself. Cancel dismisses first, then runs the
 * optional action.
 */
package com.dranotia.android.skep.worker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranotia.android.skep.worker.R;

public class LoadingDialog extends Dialog {

    private ImageView image_icon;
    private TextView text_dialog_title;
    private TextView text_dialog_message;
    private TextView text_dialog_loading;
    private TextView button_dialog_cancel;

    /**
     * Bound to the main looper, so the runnable always updates the view on the UI thread.
     */
    private final Handler loading_handler = new Handler(Looper.getMainLooper());
    /**
     * Index of the highlighted dot, always 0, 1 or 2, which picks a row of ranges in
     * setLoadingText.
     */
    private int loading_index = 0;

    private final int icon_res;
    private final String title;
    private final String message;
    private final Runnable cancel_action;

    public LoadingDialog(Context context, int icon_res, String title, String message, Runnable cancel_action) {
        super(context);
        this.icon_res = icon_res;
        this.title = title;
        this.message = message;
        this.cancel_action = cancel_action;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        setUIListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every show, after onCreate's setUIListener, because the runnable writes to
        // text_dialog_loading and dismiss stopped it.
        startLoading();
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // 전체 화면으로 크기 설정
            WindowManager.LayoutParams window_param = window.getAttributes();
            window_param.width = WindowManager.LayoutParams.MATCH_PARENT;
            window_param.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(window_param);

            // 뷰가 화면 정 중앙에 배치되도록 설정
            View dialog_view = window.findViewById(android.R.id.content);
            // The window content root is a FrameLayout. Giving its first child CENTER gravity
            // places the layout in the middle of the now full-screen window.
            if (dialog_view instanceof FrameLayout) {
                FrameLayout root = (FrameLayout) dialog_view;
                if (root.getChildCount() > 0) {
                    View main_layout = root.getChildAt(0);
                    FrameLayout.LayoutParams main_param = (FrameLayout.LayoutParams) main_layout.getLayoutParams();
                    main_param.gravity = Gravity.CENTER;
                    main_layout.setLayoutParams(main_param);
                }
            }
        }
    }

    private void setUIListener() {
        image_icon = findViewById(R.id.image_icon);
        text_dialog_title = findViewById(R.id.text_dialog_title);
        text_dialog_message = findViewById(R.id.text_dialog_message);
        text_dialog_loading = findViewById(R.id.text_dialog_loading);
        button_dialog_cancel = findViewById(R.id.button_dialog_cancel);

        image_icon.setImageResource(icon_res);
        text_dialog_title.setText(title);
        text_dialog_message.setText(message);

        button_dialog_cancel.setOnClickListener(v -> {
            dismiss();
            if (cancel_action != null) {
                cancel_action.run();
            }
        });
    }

    private void startLoading() {
        // Removing first keeps repeated onStart calls from stacking runnables, which would tick
        // twice as often; the reset starts each show on the first dot.
        loading_handler.removeCallbacks(loading_runnable);
        loading_index = 0;
        loading_handler.post(loading_runnable);
    }

    /**
     * Reschedules itself after every run, so it keeps going until dismiss removes it.
     */
    private final Runnable loading_runnable = new Runnable() {
        @Override
        public void run() {
            setLoadingText();
            // Cycles 0, 1, 2, 0, so each dot stays highlighted for 500 ms and a full cycle takes
            // 1.5 s.
            loading_index = (loading_index + 1) % 3;
            loading_handler.postDelayed(this, 500);
        }
    };

    private void setLoadingText() {
        SpannableString span = new SpannableString("●  ●  ●");
        // The dots sit at indices 0, 3 and 6 of the seven-character string, with two spaces
        // between each, and each range covers one dot.
        int[][] ranges = {{0, 1}, {3, 4}, {6, 7}};

        String base_color = "#FFB98A";
        String active_color = "#FF7A2C";

        // The pale colour covers all seven characters, then the active colour is laid over the one
        // dot chosen by loading_index.
        span.setSpan(new ForegroundColorSpan(Color.parseColor(base_color)), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(Color.parseColor(active_color)), ranges[loading_index][0], ranges[loading_index][1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text_dialog_loading.setText(span);
    }

    @Override
    public void dismiss() {
        // Without this the runnable would keep rescheduling itself and updating the view after the
        // dialog has closed.
        loading_handler.removeCallbacks(loading_runnable);
        super.dismiss();
    }
}
