/*
 * Builds a modal message dialog from one layout whose visible parts are chosen by a type code:
 * one, two or three buttons, an editable text field, or an image above the text. Every overloaded
 * constructor funnels into the eight-argument one, which inflates the layout, fills the title and
 * body, adds special highlighting for one fixed title, then shows or hides views in a switch.
 * Callers attach click handlers afterwards through the setter methods, which find the same buttons
 * by id. The back key and touches outside the window bounds are both blocked.
 */
package com.dranotia.android.skep.worker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranotia.android.skep.worker.R;

public class MessageDialog extends Dialog implements TextWatcher {

    /**
     * Type codes read by the constructor's switch; any other value matches no case, so every view
     * keeps whatever visibility and state the layout gives it.
     */
    public static final int BUTTON_ONE = 0;
    public static final int BUTTON_TWO = 1;
    public static final int BUTTON_THREE = 2;
    public static final int CONTENTS_EDIT_TEXT = 3;
    public static final int CONTENTS_IMAGE = 4;

    /**
     * The shorter constructors fill omitted button labels with "" and the image resource with -1
     * before delegating, so a CONTENTS_IMAGE dialog needs an overload that takes _resId.
     */
    public MessageDialog(Context context, int type, String _title, String _contents, String one) {
        this(context, type, _title, _contents, -1, one, "", "");
    }

    public MessageDialog(Context context, int type, String _title, String _contents, String one,
                         String two) {
        this(context, type, _title, _contents, -1, one, two, "");
    }

    public MessageDialog(Context context, int type, String _title, String one) {
        this(context, type, _title, "", -1, one, "", "");
    }

    public MessageDialog(Context context, int type, String _title, String _contents, int _resId,
                         String one) {
        this(context, type, _title, _contents, _resId, one, "", "");
    }

    public MessageDialog(Context context, int type, String _title, String _contents, int _resId,
                         String one, String two) {
        this(context, type, _title, _contents, _resId, one, two, "");
    }

    public MessageDialog(Context context, int type, String _title, String _contents, String one,
                        String two, String three) {
        this(context, type, _title, _contents, -1, one, two, three);
    }

    /**
     * Builds the whole view state here rather than in onCreate, so the content view exists as soon
     * as the object does and the listener setters can be called before show().
     */
    public MessageDialog(Context context, int type, String _title, String _contents, int _resId,
                         String one, String two, String three) {
        super(context);
        // A zero-alpha background lets the layout draw its own shape without the default dialog
        // frame behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        TextView title = findViewById(R.id.text_dialog_title);
        TextView contents = findViewById(R.id.text_dialog_contents);
        Button singleCancelBtn = findViewById(R.id.btn_single_cancel);
        LinearLayout oneBtnLayout = findViewById(R.id.layout_btn_one);
        Button confirmBtn = findViewById(R.id.btn_dialog_confirm);
        Button cancelBtn = findViewById(R.id.btn_dialog_cancel);
        Button buttonOne = findViewById(R.id.btn_dialog_one);
        Button buttonTwo = findViewById(R.id.btn_dialog_two);
        Button buttonThree = findViewById(R.id.btn_dialog_three);
        EditText contentsEditText = findViewById(R.id.edit_dialog_contents);
        ImageView contentsImage = findViewById(R.id.image_dialog_contents);

        // _title must be non-null because the matches call below dereferences it; a null _contents
        // is passed straight to setText.
        title.setText(_title);
        contents.setText(_contents);

        // The dialog registers itself as the watcher, but its three TextWatcher callbacks are
        // empty, so typing changes nothing else here.
        contentsEditText.addTextChangedListener(this);

        //접근성 권한 설정 변경 메시지 동적 처리
        if(_title.matches("접근성 권한 설정 변경")){
            contents.setGravity(Gravity.LEFT);
            // The span runs from the first occurrence of the phrase to 19 characters past that
            // index. If _contents lacks the phrase, red is -1 and setSpan throws, so callers using
            // this title must include the phrase.
            int red = _contents.indexOf("[제한된 설정] 메시지가 뜰 경우");
            int red_end = _contents.indexOf("[제한된 설정] 메시지가 뜰 경우") + 19;

            SpannableString highlightedContents = new SpannableString(_contents);
            // Red colour and bold are applied to the same range, and this spanned text replaces
            // the plain text set earlier.
            highlightedContents.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), red, red_end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            highlightedContents.setSpan(new StyleSpan(Typeface.BOLD), red, red_end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            contents.setText(highlightedContents);
        }

        // Each case sets every button group and content view explicitly, so the result does not
        // depend on the layout's defaults. Hidden buttons are also disabled, which keeps them from
        // taking clicks.
        switch (type) {
            // Shows only the single-button row, labelled with one, above the plain text body.
            case BUTTON_ONE:
                confirmBtn.setVisibility(View.GONE);
                confirmBtn.setEnabled(false);
                cancelBtn.setVisibility(View.GONE);
                cancelBtn.setEnabled(false);
                buttonOne.setVisibility(View.GONE);
                buttonTwo.setVisibility(View.GONE);
                buttonThree.setVisibility(View.GONE);
                buttonOne.setEnabled(false);
                buttonTwo.setEnabled(false);
                buttonThree.setEnabled(false);
                oneBtnLayout.setVisibility(View.VISIBLE);
                singleCancelBtn.setEnabled(true);
                singleCancelBtn.setText(one);
                contents.setVisibility(View.VISIBLE);
                contentsEditText.setVisibility(View.GONE);
                contentsEditText.setEnabled(false);
                contentsImage.setVisibility(View.GONE);
                break;

            // Confirm is labelled with one and cancel with two; the single-button row and the
            // three-button set are hidden.
            case BUTTON_TWO:
                confirmBtn.setVisibility(View.VISIBLE);
                confirmBtn.setEnabled(true);
                cancelBtn.setVisibility(View.VISIBLE);
                cancelBtn.setEnabled(true);
                buttonOne.setVisibility(View.GONE);
                buttonTwo.setVisibility(View.GONE);
                buttonThree.setVisibility(View.GONE);
                buttonOne.setEnabled(false);
                buttonTwo.setEnabled(false);
                buttonThree.setEnabled(false);
                oneBtnLayout.setVisibility(View.GONE);
                singleCancelBtn.setEnabled(false);
                confirmBtn.setText(one);
                cancelBtn.setText(two);
                contents.setVisibility(View.VISIBLE);
                contentsEditText.setVisibility(View.GONE);
                contentsEditText.setEnabled(false);
                contentsImage.setVisibility(View.GONE);
                break;

            // Labels the three buttons one, two and three in order; the confirm/cancel pair and
            // the single row are hidden.
            case BUTTON_THREE:
                buttonOne.setVisibility(View.VISIBLE);
                buttonTwo.setVisibility(View.VISIBLE);
                buttonThree.setVisibility(View.VISIBLE);
                buttonOne.setEnabled(true);
                buttonTwo.setEnabled(true);
                buttonThree.setEnabled(true);
                buttonOne.setText(one);
                buttonTwo.setText(two);
                buttonThree.setText(three);
                confirmBtn.setVisibility(View.GONE);
                confirmBtn.setEnabled(false);
                cancelBtn.setVisibility(View.GONE);
                cancelBtn.setEnabled(false);
                oneBtnLayout.setVisibility(View.GONE);
                singleCancelBtn.setEnabled(false);
                contents.setVisibility(View.VISIBLE);
                contentsEditText.setVisibility(View.GONE);
                contentsEditText.setEnabled(false);
                contentsImage.setVisibility(View.GONE);
                break;

            // Replaces the text body with the enabled EditText and keeps the single button;
            // _contents is set on the hidden TextView and never reaches the EditText.
            case CONTENTS_EDIT_TEXT:
                confirmBtn.setVisibility(View.GONE);
                confirmBtn.setEnabled(false);
                cancelBtn.setVisibility(View.GONE);
                cancelBtn.setEnabled(false);
                buttonOne.setVisibility(View.GONE);
                buttonTwo.setVisibility(View.GONE);
                buttonThree.setVisibility(View.GONE);
                buttonOne.setEnabled(false);
                buttonTwo.setEnabled(false);
                buttonThree.setEnabled(false);
                oneBtnLayout.setVisibility(View.VISIBLE);
                singleCancelBtn.setEnabled(true);
                singleCancelBtn.setText(one);
                contents.setVisibility(View.GONE);
                contentsEditText.setVisibility(View.VISIBLE);
                contentsEditText.setEnabled(true);
                contentsImage.setVisibility(View.GONE);
                break;

            case CONTENTS_IMAGE:
                confirmBtn.setVisibility(View.GONE);
                confirmBtn.setEnabled(false);
                cancelBtn.setVisibility(View.GONE);
                cancelBtn.setEnabled(false);
                buttonOne.setVisibility(View.GONE);
                buttonTwo.setVisibility(View.GONE);
                buttonThree.setVisibility(View.GONE);
                buttonOne.setEnabled(false);
                buttonTwo.setEnabled(false);
                buttonThree.setEnabled(false);
                oneBtnLayout.setVisibility(View.VISIBLE);
                singleCancelBtn.setEnabled(true);
                singleCancelBtn.setText(one);
                contents.setVisibility(View.VISIBLE);
                contentsEditText.setVisibility(View.GONE);
                contentsEditText.setEnabled(false);
                contentsImage.setVisibility(View.VISIBLE);
                // Uses _resId as the image; the overloads without it pass -1, which is not a
                // resource id.
                contentsImage.setImageResource(_resId);
                break;
        }

        // Width is widened to the full screen after setContentView, replacing the default dialog
        // width while keeping the other window attributes.
        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        lpWindow.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lpWindow);
    }

    // Touches outside the dialog's bounds are swallowed.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The hit rectangle of the decor view is compared with the event's integer-truncated
        // coordinates. Returning false skips super, so the event reaches no view and the dialog's
        // own outside-touch handling never runs.
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The three TextWatcher callbacks do nothing.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Each setter looks its button up again by id and replaces any earlier listener. Clicks arrive
     * only on buttons the chosen type left visible and enabled, and nothing here dismisses the
     * dialog, so listeners must do it.
     */
    public void setSingleListener(View.OnClickListener listener) {
        findViewById(R.id.btn_single_cancel).setOnClickListener(listener);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        findViewById(R.id.btn_dialog_confirm).setOnClickListener(listener);
    }

    public void setCancelListener(View.OnClickListener listener) {
        findViewById(R.id.btn_dialog_cancel).setOnClickListener(listener);
    }

    public void setOneListener(View.OnClickListener listener) {
        findViewById(R.id.btn_dialog_one).setOnClickListener(listener);
    }

    public void setTwoListener(View.OnClickListener listener) {
        findViewById(R.id.btn_dialog_two).setOnClickListener(listener);
    }

    public void setThreeListener(View.OnClickListener listener) {
        findViewById(R.id.btn_dialog_three).setOnClickListener(listener);
    }

    /**
     * Consuming the back key means it never reaches the default handling that would cancel the
     * dialog; only button handlers can close it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
