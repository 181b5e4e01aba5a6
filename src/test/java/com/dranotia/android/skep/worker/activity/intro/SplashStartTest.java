package com.dranotia.android.skep.worker.activity.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import com.dranotia.android.skep.worker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SplashStartTest {
    @Test
    public void appStartsOnSplash() {
        ShadowBuild.setManufacturer("samsung");
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).create().get();
        TextView version = activity.findViewById(R.id.text_version);
        assertNotNull(version);
        assertEquals("1.0.0", version.getText().toString());
    }
}
