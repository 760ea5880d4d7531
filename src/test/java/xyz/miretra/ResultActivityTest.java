/*
 * Checks the screen that shows one web page. It loads the url extra, titles itself from the title
 * extra, registers the same bridge, and closes from the up button, or from back once the page has
 * no history. Without extras it falls back to RESULT_SERVER_URL and a fixed title.
 */
package xyz.miretra;

import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    ResultActivity open(Intent intent) {
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    @Test
    public void opensIntentUrlUnderTitleAndUpCloses() {
        ResultActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("url", "https://u.example/r").putExtra("title", "Hasil"));
        WebView page = activity.findViewById(R.id.browser);
        assertEquals("https://u.example/r", shadowOf(page).getLastLoadedUrl());
        // The title goes to the support action bar.
        assertEquals("Hasil", activity.getSupportActionBar().getTitle().toString());
        assertTrue(shadowOf(page).getJavascriptInterface("miretra") instanceof BrowserNativeAPI);
        MenuItem up = new RoboMenuItem(android.R.id.home);
        // The home item is reported as handled and finishes the screen.
        assertTrue(activity.onOptionsItemSelected(up));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutExtrasOpensResultServerAndBackStepsBackFirst() {
        ResultActivity activity = open(new Intent());
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.browser));
        assertEquals(BuildConfig.RESULT_SERVER_URL, page.getLastLoadedUrl());
        assertEquals("Pemberitahuan", activity.getTitle().toString());
        page.setCanGoBack(true);
        // Back steps back in the page first and finishes only when it can't.
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        page.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeOnResultScreenAnswersForItsOwnPage() {
        ResultActivity activity = open(new Intent().putExtra("url", "https://u.example/r"));
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.browser));
        BrowserNativeAPI api = (BrowserNativeAPI) page.getJavascriptInterface("miretra");
        // Functions tied to the main screen answer their own error codes here. currentURL answers
        // for this screen's page, with slashes escaped by the JSON quoting.
        assertEquals("NOT_SUPPORTED_ACT", api.call("loadMainURL", "https://main-site.example/"));
        assertEquals("FAIL_UNSUPPORTED_ACTIVITY", api.call("openResultWindow", "{}"));
        assertEquals("ERR_NOT_SUPPORTED", api.call("topMenuHeight", "50"));
        assertEquals("THREAD_PENDING", api.call("currentURL", "cb"));
        assertEquals("DeviceAPI.__callbackResult(\"cb\", \"https:\\/\\/u.example\\/r\");", page.getLastEvaluatedJavascript());
    }
}
