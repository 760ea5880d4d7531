/*
 * Launches the app the way the launcher would. It asks the package manager for the launch intent,
 * so whichever activity the manifest marks as launcher is built. It then runs the main looper past
 * the eight-second start-up delay and prints the screen, both page URLs and the overlay text,
 * asserting nothing.
 */
package xyz.miretra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The start (README): launches the app as Android does, in Robolectric, and shows the main screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Nine seconds lets the main page's delayed load, due at eight, run before anything is
        // printed.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(9));

        System.out.println("screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        System.out.println("menu strip: " + ((android.webkit.WebView) activity.findViewById(R.id.top_browser)).getUrl());
        System.out.println("main page: " + ((android.webkit.WebView) activity.findViewById(R.id.browser)).getUrl());
        System.out.println("overlay: " + ((TextView) activity.findViewById(R.id.progress_text)).getText());
    }
}
