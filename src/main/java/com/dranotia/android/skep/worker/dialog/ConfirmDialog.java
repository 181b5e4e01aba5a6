/*
 * Two-button modal dialog built entirely from constructor arguments: icon, title with an optional
 * highlighted substring, message, button labels and one Runnable per button. onCreate inflates the
 * layout, turns off back-press and outside-touch cancelling, then binds views and listeners.
 * onStart makes the window background transparent and stretches the window to full width. Each
 * button dismisses the dialog before running its action, and a null action just closes it.
 */
package com.dranotia.android.skep.worker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranotia.android.skep.worker.R;

public class ConfirmDialog extends Dialog {

    private ImageView image_icon;
    private TextView text_dialog_title;
    private TextView text_dialog_message;
    private TextView button_dialog_cancel;
    private TextView button_dialog_confirm;

    private final int icon_res;
    private final String title;
    private final String highlight_text;
    private final String message;
    private final String cancel_text;
    private final String confirm_text;
    private final Runnable cancel_action;
    private final Runnable confirm_action;

    public ConfirmDialog(Context context,
                         int icon_res,
                         String title,
                         String highlight_text,
                         String message,
                         String cancel_text,
                         String confirm_text,
                         Runnable cancel_action,
                         Runnable confirm_action) {
        super(context);
        this.icon_res = icon_res;
        this.title = title;
        this.highlight_text = highlight_text;
        this.message = message;
        this.cancel_text = cancel_text;
        this.confirm_text = confirm_text;
        this.cancel_action = cancel_action;
        this.confirm_action = confirm_action;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView; calling it after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);

        // With both off, the dialog closes only through its two buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        setUIListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            // Replacing the default window background leaves only what the layout itself draws
            // visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            WindowManager.LayoutParams window_param = window.getAttributes();
            // Full screen width but only as tall as the content.
            window_param.width = WindowManager.LayoutParams.MATCH_PARENT;
            window_param.height = WindowManager.LayoutParams.WRAP_CONTENT;

            window.setAttributes(window_param);
        }
    }

    private void setUIListener() {
        image_icon = findViewById(R.id.image_icon);
        text_dialog_title = findViewById(R.id.text_dialog_title);
        text_dialog_message = findViewById(R.id.text_dialog_message);
        button_dialog_cancel = findViewById(R.id.button_dialog_cancel);
        button_dialog_confirm = findViewById(R.id.button_dialog_confirm);

        image_icon.setImageResource(icon_res);
        text_dialog_title.setText(getHighlightText(title, highlight_text));
        text_dialog_message.setText(message);
        button_dialog_cancel.setText(cancel_text);
        button_dialog_confirm.setText(confirm_text);

        button_dialog_cancel.setOnClickListener(v -> {
            // Dismissing first lets the action show another dialog or finish the activity without
            // this one still on screen.
            dismiss();
            if (cancel_action != null) {
                cancel_action.run();
            }
        });
        button_dialog_confirm.setOnClickListener(v -> {
            dismiss();
            if (confirm_action != null) {
                confirm_action.run();
            }
        });
    }

    /**
     * Colours only the first occurrence of highlight_text. For example, title "Delete data now"
     * with highlight "data" gives start 7 and end 11, so characters 7 to 10 turn #FF7A2C. A null,
     * empty or absent highlight returns the title as plain text.
     */
    private SpannableString getHighlightText(String origin_text, String highlight_text) {
        SpannableString highlight_spannable_text = new SpannableString(origin_text);
        if (highlight_text == null || highlight_text.length() == 0) {
            return highlight_spannable_text;
        }

        int highlight_start = origin_text.indexOf(highlight_text);
        if (highlight_start < 0) {
            return highlight_spannable_text;
        }
        int highlight_end = highlight_start + highlight_text.length();
        String highlight_color = "#FF7A2C";

        // The exclusive flags bound the colour to exactly the matched characters.
        highlight_spannable_text.setSpan(
                new ForegroundColorSpan(Color.parseColor(highlight_color)),
                highlight_start,
                highlight_end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return highlight_spannable_text;
    }
}
