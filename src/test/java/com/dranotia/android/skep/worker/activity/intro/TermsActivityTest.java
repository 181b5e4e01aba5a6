/*
 * Walks through TermsActivity's terms pages. The Robolectric WebView only records loaded URLs and
 * never finishes a load, so pageLoaded calls the WebViewClient's onPageFinished by hand. Agreeing
 * and then confirming loads the next page, and after the last page JoinActivity starts. Confirming
 * after disagreeing shows a ResultDialog and stays on the same page, and the back image returns
 * one page.
 */
package com.dranotia.android.skep.worker.activity.intro;

import static com.dranotia.android.skep.worker.TestSupport.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.webkit.WebView;

import com.dranotia.android.skep.worker.R;
import com.dranotia.android.skep.worker.dialog.ResultDialog;
import com.dranotia.android.skep.worker.util.ActivityStackManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {
    private Application app;
    private TermsActivity activity;

    @Before
    public void setUp() {
        app = device();
        ActivityStackManager.getInstance().makeStack();
        // The activity loads the first terms page during setup, which both tests read through
        // getLastLoadedUrl.
        activity = Robolectric.buildActivity(TermsActivity.class).setup().get();
    }

    private void pageLoaded() {
        WebView web = activity.findViewById(R.id.web_terms);
        // Passes the last loaded URL, so the client is told the page it just requested has
        // finished.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void threeAgreedPagesLeadToJoin() {
        // Pages are numbered 2 to 4 in the URL, three in all. Each is loaded by the previous
        // confirm.
        for (int page = 2; page <= 4; page++) {
            WebView web = activity.findViewById(R.id.web_terms);
            assertEquals("http://127.0.0.1:18080/TERMS" + page, shadowOf(web).getLastLoadedUrl());
            pageLoaded();
            activity.findViewById(R.id.layout_agree).performClick();
            activity.findViewById(R.id.button_confirm).performClick();
        }
        // JoinActivity is started only after the third confirm.
        assertEquals(JoinActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void confirmWithoutAgreeingShowsTheResultDialogAndBackGoesAStepBack() {
        pageLoaded();
        activity.findViewById(R.id.layout_disagree).performClick();
        activity.findViewById(R.id.button_confirm).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ResultDialog && dialog.isShowing());
        // Nothing starts when the user has disagreed.
        assertNull(shadowOf(app).getNextStartedActivity());
        dialog.dismiss();

        activity.findViewById(R.id.layout_agree).performClick();
        activity.findViewById(R.id.button_confirm).performClick();
        // Agreeing on page 2 loads page 3, and the back image then loads page 2 again.
        assertEquals("http://127.0.0.1:18080/TERMS3", shadowOf((WebView) activity.findViewById(R.id.web_terms)).getLastLoadedUrl());
        activity.findViewById(R.id.img_back).performClick();
        assertEquals("http://127.0.0.1:18080/TERMS2", shadowOf((WebView) activity.findViewById(R.id.web_terms)).getLastLoadedUrl());
    }
}
