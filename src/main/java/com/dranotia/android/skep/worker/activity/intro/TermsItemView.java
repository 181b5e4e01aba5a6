/*
 * Renders one consent step: a description, a name, agree and disagree choices, and a WebView with
 * a progress spinner showing the step's page. The host must call setTermsListener before
 * setTermsStep, because setTermsStep starts the load at once and reports through the listener.
 * Agree and disagree taps write straight into the shared TermsStep and notify the listener.
 * WebViewClient callbacks drive isPageLoaded and isLoadError and report each state change. release
 * destroys the WebView, so the host builds a new instance for each step instead of reusing one.
 */
package com.dranotia.android.skep.worker.activity.intro;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranotia.android.skep.worker.R;

public class TermsItemView extends LinearLayout {

    /**
     * onLoadStateChanged(false) can arrive several times for one load, from loadTerms,
     * onPageStarted and handleLoadError, so receivers should treat it as idempotent.
     */
    public interface TermsListener {

        void onAgreeChanged(boolean isAgreed);

        void onLoadStateChanged(boolean isPageLoaded);

        void onLoadError();
    }

    private TextView text_description;
    private TextView text_terms_name;

    private LinearLayout layout_agree;
    private ImageView img_agree;
    private TextView text_agree;

    private LinearLayout layout_disagree;
    private ImageView img_disagree;
    private TextView text_disagree;

    private WebView web_terms;
    private ProgressBar progress_terms;

    private TermsListener termsListener;

    // 현재 표시 중인 약관 단계
    private TermsStep termsStep;

    // WebView 페이지 로딩 여부
    private boolean isPageLoaded = false;

    // WebView 로딩 실패 여부
    private boolean isLoadError = false;

    public TermsItemView(Context context) {

        super(context);
        init();
    }

    public TermsItemView(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    public TermsItemView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        LayoutInflater.from(getContext()).inflate(R.layout.item_terms, this, true);

        text_description = findViewById(R.id.text_description);
        text_terms_name = findViewById(R.id.text_terms_name);

        layout_agree = findViewById(R.id.layout_agree);
        img_agree = findViewById(R.id.img_agree);
        text_agree = findViewById(R.id.text_agree);

        layout_disagree = findViewById(R.id.layout_disagree);
        img_disagree = findViewById(R.id.img_disagree);
        text_disagree = findViewById(R.id.text_disagree);

        web_terms = findViewById(R.id.web_terms);
        progress_terms = findViewById(R.id.progress_terms);

        initWebView();
        initEvent();
    }

    private void initEvent() {

        // 동의 버튼
        layout_agree.setOnClickListener(view -> {

            if (termsStep == null) {
                return;
            }

            // Writes into the TermsStep held in the activity's list, so the choice survives moving
            // to another step and back: the new view reads isAgreed from the same object.
            termsStep.setAgreed(true);
            updateAgreeView();

            if (termsListener != null) {
                termsListener.onAgreeChanged(true);
            }
        });

        // 미동의 버튼
        layout_disagree.setOnClickListener(view -> {

            if (termsStep == null) {
                return;
            }

            termsStep.setAgreed(false);
            updateAgreeView();

            if (termsListener != null) {
                termsListener.onAgreeChanged(false);
            }
        });

        // 텍스트와 아이콘 클릭도 각 버튼 클릭으로 전달
        text_agree.setOnClickListener(view -> layout_agree.performClick());
        // Each icon and label forwards its tap to its row's handler through performClick, so the
        // whole row acts as one control.
        img_agree.setOnClickListener(view -> layout_agree.performClick());
        text_disagree.setOnClickListener(view -> layout_disagree.performClick());
        img_disagree.setOnClickListener(view -> layout_disagree.performClick());
    }

    private void initWebView() {

        WebSettings webSettings = web_terms.getSettings();

        // JavaScript and DOM storage are on for the loaded page, and overview mode with a wide
        // viewport fits the page width to the screen.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        web_terms.setVerticalScrollBarEnabled(true);
        web_terms.setHorizontalScrollBarEnabled(false);

        web_terms.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                isPageLoaded = false;
                isLoadError = false;

                progress_terms.setVisibility(View.VISIBLE);

                if (termsListener != null) {
                    termsListener.onLoadStateChanged(false);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // The spinner is hidden even after a failure, while the loaded state is reported
                // only when no error was flagged during this load.
                progress_terms.setVisibility(View.GONE);

                // 로딩 중 실패한 경우 완료 처리하지 않음
                if (isLoadError) {
                    return;
                }

                isPageLoaded = true;

                if (termsListener != null) {
                    termsListener.onLoadStateChanged(true);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                // 메인 URL 로딩 실패만 처리
                if (request.isForMainFrame()) {
                    handleLoadError();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

                // 이미지 같은 서브 리소스 오류는 처리하지 않음
                if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) {
                    handleLoadError();
                }
            }

            // Left empty so that failures are reported once, through the request-based overload
            // above.
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // onReceivedError(WebView, WebResourceRequest, WebResourceError)에서 처리함
            }
        });
    }

    /**
     * 표시할 약관을 연결한다.
     */
    public void setTermsStep(TermsStep termsStep) {

        // Binding a step starts loading its URL immediately, using the listener attached at that
        // moment.
        this.termsStep = termsStep;

        text_description.setText(termsStep.getDescription());
        text_terms_name.setText(termsStep.getTermsName());

        updateAgreeView();
        loadTerms();
    }

    /**
     * 약관 이벤트 리스너를 등록한다.
     */
    public void setTermsListener(TermsListener listener) {

        this.termsListener = listener;
    }

    /**
     * 현재 동의 상태를 화면에 반영한다.
     */
    private void updateAgreeView() {

        if (termsStep == null) {
            return;
        }

        // Only one of the two icons is highlighted at a time, and a new step, whose isAgreed
        // starts false, shows disagree highlighted.
        if (termsStep.isAgreed()) {
            img_agree.setImageResource(R.drawable.icon_check_circle_orange);
            img_disagree.setImageResource(R.drawable.icon_check_circle_gray);
        } else {
            img_agree.setImageResource(R.drawable.icon_check_circle_gray);
            img_disagree.setImageResource(R.drawable.icon_check_circle_orange);
        }
    }

    /**
     * WebView로 약관 페이지를 로딩한다.
     */
    private void loadTerms() {

        if (termsStep == null) {
            return;
        }

        // Flags are reset before loadUrl so a stale error from the previous attempt cannot stop
        // onPageFinished from marking the new page loaded.
        isPageLoaded = false;
        isLoadError = false;

        progress_terms.setVisibility(View.VISIBLE);

        if (termsListener != null) {
            termsListener.onLoadStateChanged(false);
        }

        web_terms.loadUrl(termsStep.getUrl());
    }

    /**
     * WebView 로딩 실패를 상위 화면에 전달한다.
     * WebView 에러 콜백이 여러 번 들어와도 한 번만 처리하도록 isLoadError 값으로 중복 방지한다.
     */
    private void handleLoadError() {

        if (isLoadError) {
            return;
        }

        isLoadError = true;
        isPageLoaded = false;

        progress_terms.setVisibility(View.GONE);

        // The state change is sent before the error, so the confirm button is already disabled
        // when the retry dialog appears.
        if (termsListener != null) {
            termsListener.onLoadStateChanged(false);
            termsListener.onLoadError();
        }
    }

    /**
     * WebView 약관 페이지를 다시 로딩한다.
     */
    public void reload() {

        if (termsStep == null) {
            return;
        }

        // Stops any load still in progress, then restarts from the step's URL with fresh flags.
        web_terms.stopLoading();
        loadTerms();
    }

    /**
     * WebView 페이지 로딩 여부를 반환한다.
     */
    public boolean isPageLoaded() {

        return isPageLoaded;
    }

    /**
     * WebView 리소스를 정리한다.
     */
    public void release() {

        web_terms.stopLoading();

        // Clients are detached first so that the blank-page load and the teardown send no load
        // callbacks to the host.
        web_terms.setWebChromeClient(null);
        web_terms.setWebViewClient(null);

        // 빈 화면으로 교체한다.
        web_terms.loadUrl("about:blank");

        web_terms.clearHistory();
        web_terms.removeAllViews();
        web_terms.destroy();

        // The listener and step are cleared, so a later reload call returns without touching the
        // destroyed WebView.
        termsListener = null;
        termsStep = null;
    }
}
