package com.dranotia.android.skep.worker.activity.intro;

import static com.dranotia.android.skep.worker.TestSupport.device;
import static com.dranotia.android.skep.worker.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.dranotia.android.skep.worker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = device();
    }

    @Test
    public void newUserGoesFromSplashToTerms() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("1.0.0", ((TextView) activity.findViewById(R.id.text_version)).getText().toString());

        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());
    }
}
