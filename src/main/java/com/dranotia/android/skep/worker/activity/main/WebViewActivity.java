/*
 * Shows the page given by the TITLE and URL intent extras in a JavaScript-enabled WebView, under a
 * header with a back button. When the title equals the notice title that SettingFragment sends,
 * the header and divider are hidden, and a bridge named "Android" lets the page close itself. The
 * back button, system back, and the bridge all call moveSetting. moveSetting opens MainActivity on
 * the SETTING tab instead of finishing.
 */
package com.dranotia.android.skep.worker.activity.main;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.util.BaseActivity;

public class WebViewActivity extends BaseActivity {

    private LinearLayout layout_header;
    private View view_divider;
    private ImageView button_back;
    private TextView text_title;
    private WebView web_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        layout_header = findViewById(R.id.layout_header);
        view_divider = findViewById(R.id.view_divider);
        button_back = findViewById(R.id.button_back);
        text_title = findViewById(R.id.text_title);
        web_view = findViewById(R.id.web_view);

        String title = getIntent().getStringExtra("TITLE");
        String url = getIntent().getStringExtra("URL");
        text_title.setText(title);

        web_view.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        web_view.setWebViewClient(new WebViewClient());

        // Matched by exact string equality against the title that SettingFragment puts in the
        // bundle.
        if ("공지사항".equals(title)) {
            layout_header.setVisibility(View.GONE);
            view_divider.setVisibility(View.GONE);
            web_view.addJavascriptInterface(new AndroidBridge(), "Android");
        }

        web_view.loadUrl(url);

        button_back.setOnClickListener(view -> moveSetting());
    }

    private void moveSetting() {
        Bundle bundle = new Bundle();
        bundle.putString("MAIN_TAB", "SETTING");
        moveActivity(MainActivity.class, bundle);
    }

    @Override
    public void onBackPressed() {
        moveSetting();
    }

    private class AndroidBridge {
        @JavascriptInterface
        public void closeWebView() {
            // Bridge methods are called off the UI thread, so navigation is posted to the UI
            // thread.
            runOnUiThread(() -> moveSetting());
        }
    }
}
