/*
 * Drives the bridge that MainActivity registers on the menu strip under "miretra" through call().
 * Each test checks the answer string and what the call does to the main page, the saved last URL,
 * the title and the result screen. JUnit builds a new instance per test, so each test gets a
 * freshly set-up activity, and the shadow WebViews record loads and evaluated scripts.
 */
package xyz.miretra;

import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The bridge as the pages reach it: the object that MainActivity registered on the menu strip as "miretra". */
@RunWith(RobolectricTestRunner.class)
public class BrowserNativeAPITest {

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView menuView = activity.findViewById(R.id.top_browser);
    WebView mainView = activity.findViewById(R.id.browser);
    ShadowWebView menu = shadowOf(menuView);
    ShadowWebView main = shadowOf(mainView);
    BrowserNativeAPI api = (BrowserNativeAPI) menu.getJavascriptInterface("miretra");

    /**
     * Skips started intents that have no component, such as implicit ones, and asserts that the
     * first explicit one opens ResultActivity.
     */
    Intent resultScreenStarted() {
        Intent started;
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (started != null && started.getComponent() == null);
        assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void loadUrlLoadsInMainPageAndClearsHistoryOnceLoaded() {
        // Makes the shadow run page-client callbacks on load, so onPageFinished and its one-shot
        // history clear take part.
        main.performSuccessfulPageLoadClientCallbacks();
        assertEquals("OK", api.call("loadUrl", "{\"url\":\"https://main-site.example/a\",\"title\":\"A\"}"));
        assertEquals("https://main-site.example/a", main.getLastLoadedUrl());
        main.pushEntryToHistory("https://main-site.example/left");
        main.pushEntryToHistory("https://main-site.example/a");
        // The two pushed entries would allow going back; after the looper runs its queued work,
        // canGoBack is false, so the clear ran.
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(mainView.canGoBack());
        // once only, and not with clear_history false
        api.call("loadUrl", "{\"url\":\"https://main-site.example/b\",\"clear_history\":false}");
        main.pushEntryToHistory("https://main-site.example/a");
        main.pushEntryToHistory("https://main-site.example/b");
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(mainView.canGoBack());

        activity.loadMainURL("https://main-site.example/last");
        // __home__ leaves the main page on the URL that loadMainURL gave it.
        api.call("loadUrl", "{\"url\":\"__home__\"}");
        assertEquals("https://main-site.example/last", main.getLastLoadedUrl());

        // new_window sends the URL and title to the result screen as extras and leaves the main
        // page alone.
        assertEquals("OK", api.call("loadUrl", "{\"url\":\"https://u.example/w\",\"title\":\"W\",\"new_window\":true}"));
        Intent started = resultScreenStarted();
        assertEquals("https://u.example/w", started.getStringExtra("url"));
        assertEquals("W", started.getStringExtra("title"));
        assertEquals("https://main-site.example/last", main.getLastLoadedUrl());

        assertEquals("INVALID JSON PARAM", api.call("loadUrl", "not json"));
    }

    @Test
    public void loadMainUrlLoadsTheMainPageOnce() {
        assertEquals("OK", api.call("loadMainURL", "https://main-site.example/m"));
        assertEquals("https://main-site.example/m", main.getLastLoadedUrl());
        assertEquals("https://main-site.example/m", Utils.getPrefString(activity, MainActivity.PREF_LAST_URL));
        // Nine seconds passes the eight-second start-up load, which does not replace the URL
        // already loaded.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("https://main-site.example/m", main.getLastLoadedUrl());
    }

    @Test
    public void setActivityTitleSetsTheTitle() {
        assertEquals("OK", api.call("setActivityTitle", "Hasil"));
        assertEquals("Hasil", activity.getTitle().toString());
    }

    @Test
    public void openResultWindowOpensResultScreen() {
        assertEquals("OK", api.call("openResultWindow", "{\"url\":\"__result__\",\"title\":\"R\"}"));
        Intent started = resultScreenStarted();
        // The __result__ token is replaced by RESULT_SERVER_URL.
        assertEquals(BuildConfig.RESULT_SERVER_URL, started.getStringExtra("url"));
        assertEquals("R", started.getStringExtra("title"));
        assertEquals("INVALID JSON PARAM", api.call("openResultWindow", "{"));
    }

    @Test
    public void topMenuHeightTakesNumbersOnly() {
        int height = menuView.getLayoutParams().height;
        // Only the answer is checked here: the height read back right away is unchanged, while a
        // value that is not a number is refused.
        assertEquals("OK", api.call("topMenuHeight", "80"));
        assertEquals(height, menuView.getLayoutParams().height);
        assertEquals("ERR_INVALID_PARAM", api.call("topMenuHeight", "tall"));
    }

    @Test
    public void currentUrlCallsBackInTheMenuStrip() {
        // Lets the delayed start-up load put SERVER_URL in the main page first. The call itself
        // answers THREAD_PENDING, and the URL follows as script run in the menu strip, quoted by
        // JSONObject.quote.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("THREAD_PENDING", api.call("currentURL", "cb1"));
        assertEquals("DeviceAPI.__callbackResult(\"cb1\", " + JSONObject.quote(BuildConfig.SERVER_URL) + ");",
                menu.getLastEvaluatedJavascript());
    }

    @Test
    public void unknownFunctionAnswersAnError() {
        assertEquals("ERR_UNKNOWN_FUNCTION", api.call("format", ""));
    }
}
