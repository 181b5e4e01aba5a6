/*
 * Shows a result dialog: optional icon, optional title with one highlighted phrase, optional
 * message, an optional label/value row and a single confirm button. The constructor only stores
 * the inputs; onCreate inflates the layout and binds each view, and onStart resizes the window
 * every time it becomes visible. Each part is hidden when its input is 0, null or empty.
 * Confirming dismisses the dialog and then runs the caller's action, and the dialog cannot be
 * cancelled by back or an outside touch.
 */
package com.dranotia.android.skep.worker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranotia.android.skep.worker.R;

public class ResultDialog extends Dialog {

    private final int icon_res;
    private final String title;
    private final String highlight_text;
    private final String message;
    private final String info_title;
    private final String info_value;
    private final String confirm_text;
    private final Runnable confirm_action;

    private ImageView image_icon;
    private TextView text_dialog_title;
    private TextView text_dialog_message;
    private TextView button_dialog_confirm;
    private LinearLayout layout_dialog_info;
    private TextView text_dialog_info_title;
    private TextView text_dialog_info_value;

    /**
     * Inputs are kept in final fields and read in onCreate, which runs on the first show, so
     * changing them after construction is not possible.
     */
    public ResultDialog(Context context,
                        int icon_res,
                        String title,
                        String highlight_text,
                        String message,
                        String info_title,
                        String info_value,
                        String confirm_text,
                        Runnable confirm_action) {
        super(context);
        this.icon_res = icon_res;
        this.title = title;
        this.highlight_text = highlight_text;
        this.message = message;
        this.info_title = info_title;
        this.info_value = info_value;
        this.confirm_text = confirm_text;
        this.confirm_action = confirm_action;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_result);

        // Both calls leave the confirm button as the only way to close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        setUIListener();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on each start after the content exists, setting a transparent background and
        // full-width, content-height sizing.
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    private void setUIListener() {
        image_icon = findViewById(R.id.image_icon);
        text_dialog_title = findViewById(R.id.text_dialog_title);
        text_dialog_message = findViewById(R.id.text_dialog_message);
        layout_dialog_info = findViewById(R.id.layout_dialog_info);
        text_dialog_info_title = findViewById(R.id.text_dialog_info_title);
        text_dialog_info_value = findViewById(R.id.text_dialog_info_value);
        button_dialog_confirm = findViewById(R.id.button_dialog_confirm);

        // An icon_res of 0 hides the icon entirely instead of loading a resource.
        if (icon_res == 0) {
            image_icon.setVisibility(View.GONE);
        } else {
            image_icon.setVisibility(View.VISIBLE);
            image_icon.setImageResource(icon_res);
        }

        if (title == null || title.length() == 0) {
            text_dialog_title.setVisibility(View.GONE);
        } else {
            text_dialog_title.setVisibility(View.VISIBLE);
            text_dialog_title.setText(getHighlightText(title, highlight_text));
        }

        // The button text is set with no empty check, so the button is always shown.
        button_dialog_confirm.setText(confirm_text);

        if (message == null || message.length() == 0) {
            text_dialog_message.setVisibility(View.GONE);
        } else {
            text_dialog_message.setVisibility(View.VISIBLE);
            text_dialog_message.setText(message);
        }

        // The info row appears only when both the label and the value are non-empty; either one
        // missing hides the whole row.
        if (info_title == null || info_title.length() == 0 || info_value == null || info_value.length() == 0) {
            layout_dialog_info.setVisibility(View.GONE);
        } else {
            layout_dialog_info.setVisibility(View.VISIBLE);
            text_dialog_info_title.setText(info_title);
            text_dialog_info_value.setText(info_value);

        }

        // dismiss runs before the action, so the action can open a new dialog without this one
        // still on screen; a null action only dismisses.
        button_dialog_confirm.setOnClickListener(v -> {
            dismiss();
            if (confirm_action != null)
                confirm_action.run();
        });
    }

    /**
     * Colours only the first occurrence of highlight_text. For example, title "Payment done" with
     * highlight "done" gives i_start 8 and i_end 12, so characters 8 to 11 turn orange. An empty
     * or absent phrase returns the title without spans.
     */
    private SpannableString getHighlightText(String title, String highlight_text) {
        SpannableString ssTitle = new SpannableString(title);
        if (highlight_text == null || highlight_text.length() == 0)
            return ssTitle;

        int i_start = title.indexOf(highlight_text);
        if (i_start < 0)
            return ssTitle;

        int i_end = i_start + highlight_text.length();
        ssTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#FF7A2C")), i_start, i_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssTitle;
    }
}
