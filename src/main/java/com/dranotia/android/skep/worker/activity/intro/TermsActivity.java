/*
 * Walks the user through a fixed sequence of consent steps, one at a time, and opens the join
 * screen after the last one is confirmed. Each step is a TermsStep shown inside a fresh
 * TermsItemView placed in the frame container. That view reports agreement changes, load progress
 * and load errors back through its listener, and the activity keeps the confirm button in sync
 * from those reports. currentStep indexes termsList: it moves forward on confirm and back on the
 * back icon or system back, and isMovingJoin locks all navigation once the join move starts.
 * onCreate must build the list before showTerms runs, because showTerms reads termsList.
 */
package com.dranotia.android.skep.worker.activity.intro;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.dialog.MessageDialog;
import com.dranotia.android.skep.worker.dialog.ResultDialog;
import com.dranotia.android.skep.worker.util.BaseActivity;
import com.dranotia.android.skep.worker.util.JniManager;
import com.dranotia.android.skep.worker.util.network.ApiManager;

import java.util.ArrayList;

public class TermsActivity extends BaseActivity {

    /**
     * Evaluated once, when the class is initialized, by joining the server base from ApiManager
     * with a value fetched from JniManager by key. Each of the three steps takes its page address
     * from one of these constants.
     */
    private static final String URL_TERMS2 = ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("TERMS2");
    private static final String URL_TERMS3 = ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("TERMS3");
    private static final String URL_TERMS4 = ApiManager.getInstance().getServerSite() + JniManager.getInstance().getData("TERMS4");

    // 핵심 UI
    private ImageView img_back;
    private TextView text_title;
    private FrameLayout layout_terms;
    private Button button_confirm;

    // 약관 데이터
    private ArrayList<TermsStep> termsList;

    // 현재 보여주는 약관 단계
    private int currentStep = 0;

    // 현재 WebView 완료 여부
    private boolean isPageLoaded = false;

    // 가입 화면 이동 중 여부
    private boolean isMovingJoin = false;

    // 단계별 WebView 화면 조각
    private TermsItemView termsItemView;

    // WebView 로딩 실패 안내창
    private MessageDialog loadErrorDialog;

    // 약관 동의를 하지 않았을 때 처리할 수 없음을 안내함
    private ResultDialog disagreeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms);

        initView();

        initTerms();

        initEvent();

        showTerms();
    }

    private void initView() {

        img_back = findViewById(R.id.img_back);

        text_title = findViewById(R.id.text_title);

        layout_terms = findViewById(R.id.layout_terms);

        button_confirm = findViewById(R.id.button_confirm);

        // 첫 화면은 WebView 로딩 전이므로 버튼을 비활성화함
        button_confirm.setEnabled(false);
        button_confirm.setBackgroundResource(R.drawable.button_light_gray);
    }

    private void initTerms() {

        termsList = new ArrayList<>();
        termsList.add(new TermsStep("개인정보 수집·이용 동의", "한결건설(이하 '회사')는 현장 관리 및 원활한 업무 수행을 위해 귀하의 개인정보를 필요 시 제3자에게 제공하고자 합니다. 아래 내용을 자세히 읽으신 후 동의하여 주시기 바랍니다.", "정보주체의 동의를 받아 제3자에게 제공하는 개인정보", URL_TERMS2));
        termsList.add(new TermsStep("개인정보 수집·이용 동의", "한결건설(이하 '회사')는 현장 관리 및 원활한 업무 수행을 위해 귀하의 개인정보를 필요 시 제3자에게 제공하고자 합니다. 아래 내용을 자세히 읽으신 후 동의하여 주시기 바랍니다.", "정보주체의 동의를 받아 제3자에게 제공하는 위치정보", URL_TERMS3));
        termsList.add(new TermsStep("보안 서약", "본인은 한결건설 (이하 '회사'라 함)에서 업무를 수행함에 있어 아래 사항을 숙지하고 준수할 것을 서약합니다.", "보안 서약서", URL_TERMS4));
    }

    private void initEvent() {

        img_back.setOnClickListener(view -> movePreviousStep());

        button_confirm.setOnClickListener(view -> {

            // Rejects clicks that arrive after the button was disabled or after the join move
            // began, so a quick double tap on the last step cannot advance twice.
            if (!button_confirm.isEnabled() || isMovingJoin) {
                return;
            }

            // The button turns on once the page has loaded, whatever the agreement state, so
            // agreement is checked here: pressing it while disagree is selected shows the notice
            // instead of advancing.
            TermsStep terms = termsList.get(currentStep);

            // 동의하지 않은 경우 다음 단계로 이동하지 않음
            if (!terms.isAgreed()) {
                showDisagreeDialog();
                return;
            }

            // 마지막 단계가 아니면 다음 약관 표시
            if (currentStep < termsList.size() - 1) {
                currentStep++;
                showTerms();
            } else {
                moveJoin();
            }
        });
    }

    private void showTerms() {

        if (termsList == null || termsList.isEmpty()) {
            return;
        }

        // Load state is reset and the button disabled before the new page loads, so the previous
        // step's loaded state cannot let the user confirm a page that has not appeared yet.
        isPageLoaded = false;
        button_confirm.setEnabled(false);
        button_confirm.setBackgroundResource(R.drawable.button_light_gray);

        TermsStep terms = termsList.get(currentStep);

        text_title.setText(terms.getTitle());
        img_back.setVisibility(currentStep == 0 ? View.GONE : View.VISIBLE);

        // The old view is removed and released, which destroys its WebView, before a new one is
        // built, so the container holds only one TermsItemView at a time.
        if (termsItemView != null) {
            layout_terms.removeView(termsItemView);
            termsItemView.release();
            termsItemView = null;
        }

        termsItemView = new TermsItemView(this);
        termsItemView.setTermsListener(new TermsItemView.TermsListener() {
            @Override
            public void onAgreeChanged(boolean isAgreed) {
                updateConfirmButton();
            }

            @Override
            public void onLoadStateChanged(boolean isPageLoaded) {
                // Copies the child's load flag into this activity's own field, which is the value
                // updateConfirmButton reads.
                TermsActivity.this.isPageLoaded = isPageLoaded;
                updateConfirmButton();
            }

            @Override
            public void onLoadError() {
                showLoadErrorDialog();
            }
        });

        layout_terms.addView(termsItemView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Called after the listener is attached because setTermsStep starts loading at once and
        // reports load state through that listener.
        termsItemView.setTermsStep(terms);
    }

    /**
     * The enabled state follows only whether the page has loaded, while the background follows
     * agreement, so a loaded step that is not agreed has an enabled grey button.
     */
    private void updateConfirmButton() {

        // Once the join move has started, the button stays disabled whatever load callbacks arrive
        // later.
        if (termsList == null || termsList.isEmpty() || isMovingJoin) {
            button_confirm.setEnabled(false);
            button_confirm.setBackgroundResource(R.drawable.button_light_gray);
            return;
        }

        TermsStep terms = termsList.get(currentStep);

        button_confirm.setEnabled(isPageLoaded);
        button_confirm.setBackgroundResource(terms.isAgreed() ? R.drawable.button_orange : R.drawable.button_light_gray);
    }

    private void movePreviousStep() {

        // Does nothing at the first step or after the join move has begun.
        if (currentStep > 0 && !isMovingJoin) {
            currentStep--;
            showTerms();
        }
    }

    private void moveJoin() {

        // 중복으로 화면을 이동하지 않게 막음
        if (isMovingJoin) {
            return;
        }

        // Set before moveActivity so that any later confirm click, back icon tap or back press is
        // ignored.
        isMovingJoin = true;

        button_confirm.setEnabled(false);

        moveActivity(JoinActivity.class);
    }

    /**
     * 약관 동의를 하지 않았을 때 처리할 수 없음을 안내한다.
     */
    private void showDisagreeDialog() {

        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Only one notice is shown at a time, and the dismiss listener clears the field so the
        // next refusal can show it again.
        if (disagreeDialog != null && disagreeDialog.isShowing()) {
            return;
        }

        disagreeDialog = new ResultDialog(this, 0,
                "",
                "",
                "본 서비스 이용을 위해서는\n개인정보 수집·이용 동의가 필요합니다.\n동의하지 않으실 경우\n서비스를 이용하실 수 없습니다.",
                "",
                "",
                "확인",
                null);

        disagreeDialog.setOnDismissListener(dialog -> disagreeDialog = null);

        disagreeDialog.show();
    }

    /**
     * WebView 로딩 실패 안내창 표시
     */
    private void showLoadErrorDialog() {

        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (loadErrorDialog != null && loadErrorDialog.isShowing()) {
            return;
        }

        loadErrorDialog = new MessageDialog(this,
                MessageDialog.BUTTON_ONE,
                "약관 안내",
                "약관을 불러오지 못했습니다.\n다시 시도해 주세요.",
                "재시도");

        // Retry closes the dialog and asks the current item view to load its page again. The null
        // check covers the case where that view was already released.
        loadErrorDialog.setSingleListener(v -> {
            loadErrorDialog.dismiss();
            if (termsItemView != null) {
                termsItemView.reload();
            }
        });

        loadErrorDialog.setOnDismissListener(dialog -> loadErrorDialog = null);

        loadErrorDialog.show();
    }

    @Override
    public void onBackPressed() {

        // 이전 약관이 있으면 이전 단계로 이동
        if (currentStep > 0) {
            movePreviousStep();
            return;
        }

        // 첫 번째 약관에서는 기본 동작으로 둡니다.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {

        // Dialogs are dismissed and the WebView destroyed before super.onDestroy, so neither
        // outlives the activity window.
        if (loadErrorDialog != null) {
            loadErrorDialog.dismiss();
            loadErrorDialog = null;
        }

        if (disagreeDialog != null) {
            disagreeDialog.dismiss();
            disagreeDialog = null;
        }

        if (termsItemView != null) {
            layout_terms.removeView(termsItemView);
            termsItemView.release();
            termsItemView = null;
        }

        super.onDestroy();
    }
}
