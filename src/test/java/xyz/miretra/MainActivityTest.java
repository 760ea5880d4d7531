/*
 * Checks MainActivity through Robolectric shadows. It covers the menu strip and loader mask at
 * start, the push setup and permission request, the delayed main-page load and its saved URL, and
 * the progress overlay. It also covers back and resume handling, the file chooser round trip, and
 * how pushed notifications open screens and feed the bridge's counters. Each test gets a new
 * activity built by the controller, while OneSignal's static lists and maps persist between tests
 * unless a test clears them.
 */
package xyz.miretra;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    ShadowWebView menu = shadowOf((WebView) activity.findViewById(R.id.top_browser));
    ShadowWebView main = shadowOf((WebView) activity.findViewById(R.id.browser));

    /**
     * Advances the main looper's clock, running each delayed task that falls due within that time.
     */
    void idle(int seconds) {
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startShowsMenuStripMaskAndAsksPushAndPermissions() {
        // The menu strip loads MENU_SERVER_URL on a fully transparent background, and the loader
        // mask is visible at start.
        assertEquals(BuildConfig.MENU_SERVER_URL, menu.getLastLoadedUrl());
        assertEquals(0x00000000, menu.getBackgroundColor());
        assertTrue(menu.getJavascriptInterface("miretra") instanceof BrowserNativeAPI);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_loader_mask).getVisibility());
        assertEquals(BuildConfig.APPLICATION_ID, OneSignal.getTags().get("MIRETRA_ID"));
        assertEquals("20", OneSignal.getTags().get("MIRETRA_BUILD"));
        // Both notification handlers are set and the push prompt was asked for; the permissions
        // are requested in one call, in this order.
        assertTrue(OneSignal.hasHandlers() && OneSignal.wasPrompted());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(asked.requestedPermissions));
    }

    @Test
    public void mainPageLoadsServerUrlAfterEightSecondsOnce() {
        // Nothing loads for seven seconds. At eight, SERVER_URL loads and is saved as the last
        // URL, and a later loadMainURL leaves it in place.
        idle(7);
        assertNull(main.getLastLoadedUrl());
        idle(1);
        assertEquals(BuildConfig.SERVER_URL, main.getLastLoadedUrl());
        assertEquals(BuildConfig.SERVER_URL, Utils.getPrefString(activity, MainActivity.PREF_LAST_URL));
        activity.loadMainURL("https://other.example/");
        assertEquals(BuildConfig.SERVER_URL, main.getLastLoadedUrl());
    }

    @Test
    public void mainPageLoadsTheLastMainUrlSaved() {
        // Preferences outlive the activity, so a second activity loads the saved URL instead of
        // SERVER_URL.
        Utils.savePrefString(activity, MainActivity.PREF_LAST_URL, "https://main-site.example/last");
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(again.getMainLooper()).idleFor(Duration.ofSeconds(8));
        WebView page = again.findViewById(R.id.browser);
        assertEquals("https://main-site.example/last", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void overlayShowsProgressHidesAtHundredAndComesBack() {
        View mask = activity.findViewById(R.id.app_loader_mask);
        TextView text = activity.findViewById(R.id.progress_text);
        WebView page = activity.findViewById(R.id.browser);
        main.getWebChromeClient().onProgressChanged(page, 40);
        assertEquals("40%", text.getText().toString());
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.mask_progressbar)).getProgress());
        // At 100 the mask hides within two seconds and the text resets. Any later progress brings
        // the mask back, with the percentage padded to two digits, so 5 reads as 05%.
        main.getWebChromeClient().onProgressChanged(page, 100);
        idle(2);
        assertEquals(View.INVISIBLE, mask.getVisibility());
        assertEquals("0%", text.getText().toString());
        main.getWebChromeClient().onProgressChanged(page, 5);
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals("05%", text.getText().toString());
    }

    @Test
    public void backStepsBackInTheMainPageThenLeaves() {
        // Back goes back one page while the main page can; otherwise the activity finishes.
        main.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, main.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        main.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeReloadsTheMenuStrip() {
        int before = menu.getReloadInvocations();
        // Each pause and resume reloads the menu strip once.
        controller.pause().resume();
        assertEquals(before + 1, menu.getReloadInvocations());
    }

    /**
     * Runs one chooser round trip and returns what the page callback was handed. The Uri.EMPTY
     * placeholder lets a null from the callback show up, and the result is fed back under the
     * chooser's request code.
     */
    Uri[] upload(Intent data, int resultCode) {
        Uri[][] handed = {{Uri.EMPTY}};
        WebView page = activity.findViewById(R.id.browser);
        assertTrue(main.getWebChromeClient().onShowFileChooser(page, uris -> handed[0] = uris, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(1, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, resultCode, data);
        return handed[0];
    }

    @Test
    public void fileUploadHandsBackPickedFileCameraPhotoThumbnailOrNothing() {
        Uri picked = Uri.parse("content://docs/1");
        // A picked document comes back as its data URI.
        assertArrayEquals(new Uri[]{picked}, upload(new Intent().setData(picked), Activity.RESULT_OK));

        // With no data, the camera photo path made for this chooser is handed back.
        Uri[] photo = upload(null, Activity.RESULT_OK);
        assertTrue(activity.mCameraPhotoPath.startsWith("file:/") && activity.mCameraPhotoPath.endsWith(".jpg"));
        assertEquals(Uri.parse(activity.mCameraPhotoPath), photo[0]);

        // A thumbnail bitmap in the data extra is written to a non-empty .jpg file, and that
        // file's path is handed back.
        Intent thumbnail = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        File saved = new File(upload(thumbnail, Activity.RESULT_OK)[0].getPath());
        assertTrue(saved.getName().endsWith(".jpg") && saved.length() > 0);

        // A cancel hands back null, and so does a data extra that isn't a bitmap, which also shows
        // an alert.
        assertNull(upload(null, Activity.RESULT_CANCELED));
        assertNull(upload(new Intent().putExtra("data", "not a picture"), Activity.RESULT_OK));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void openedResultOrNewsNotificationOpensResultScreen() throws Exception {
        // Drops the intents started during setup, so only the ones the notification opens are
        // read.
        shadowOf(activity).clearNextStartedActivities();
        OneSignal.open(new OSNotification("t", new JSONObject("{\"mode\":\"news\",\"url\":\"https://u.example/n\",\"title\":\"N\"}")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://u.example/n", opened.getStringExtra("url"));
        assertEquals("N", opened.getStringExtra("title"));
        // A mode other than news, and a notification without data, start nothing.
        OneSignal.open(new OSNotification("t", new JSONObject("{\"mode\":\"promo\"}")));
        OneSignal.open(new OSNotification("t", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void notificationInFrontCountsReloadsMenuStripAndIsCompleted() throws Exception {
        // The shown list is static and kept between tests, so it is emptied first.
        OneSignal.clearOneSignalNotifications();
        BrowserNativeAPI api = (BrowserNativeAPI) menu.getJavascriptInterface("miretra");
        int reloads = menu.getReloadInvocations();
        // The mode is matched after trimming and ignoring case. Only the two known modes reload
        // the menu strip and add to the counts, but all three notifications are completed and
        // shown, the news one first.
        OSNotification news = OneSignal.receive("n", new JSONObject("{\"mode\":\" News \"}"));
        OneSignal.receive("r", new JSONObject("{\"mode\":\"result\"}"));
        OneSignal.receive("o", null);
        assertEquals(reloads + 2, menu.getReloadInvocations());
        assertEquals("1", api.call("notifNewsCount", ""));
        assertEquals("1", api.call("notifResultCount", ""));
        assertEquals("2", api.call("notifCount", ""));
        assertEquals(3, OneSignal.getShownNotifications().size());
        assertSame(news, OneSignal.getShownNotifications().get(0));

        // Clearing the result count keeps the shown notifications; clearNewsCount with clear_notif
        // also removes them, and the total drops to zero.
        assertEquals("OK", api.call("clearResultCount", ""));
        assertEquals("0", api.call("notifResultCount", ""));
        assertEquals(3, OneSignal.getShownNotifications().size());
        assertEquals("OK", api.call("clearNewsCount", "clear_notif"));
        assertEquals("0", api.call("notifCount", ""));
        assertTrue(OneSignal.getShownNotifications().isEmpty());
    }
}
