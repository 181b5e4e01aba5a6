/*
 * Runs the app from its splash screen under Robolectric and follows the screens it opens by
 * itself. After each screen it waits for a started activity and builds that one from the same
 * intent. It stops after five moves, or when no activity starts in time. It then prints the
 * visible texts of the last screen and renders that screen into a 1080×1920 PNG.
 */
package com.dranotia.android.skep.worker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranotia.android.skep.worker.activity.intro.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches SplashActivity on a Samsung phone with the stand-in server
 * running, follows the screens the app moves to by itself, then prints the screen it reaches with
 * its texts and saves a screenshot (app/target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = TestSupport.device();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int moves = 0; moves < 5; moves++) {
            try {
                // waitUntil runs the main looper so that delayed launches and server replies can
                // land. A timeout means the current screen is where the app stays, so the loop
                // ends instead of failing.
                TestSupport.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            } catch (AssertionError timedOut) {
                break;
            }
            // getNextStartedActivity takes the intent that peek only looked at, so the next pass
            // waits for a new one.
            Intent next = shadowOf(app).getNextStartedActivity();
            // The screen class is loaded by the name in the intent's component.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(cls, next).setup().get();
        }
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());

        View root = screen.getWindow().getDecorView();
        // Measuring and laying out the decor view at an exact 1080×1920 gives every view its size
        // before draw. Without this step the views would draw at zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped along with all its children, and empty texts are
        // not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
