/*
 * Hosts two web views: a transparent top menu page and the main page, with a full-screen loader
 * overlay driven by the main page's progress. The top menu gets a BrowserNativeAPI bound to the
 * main web view, so scripts in the menu steer the main page. The main URL is loaded 8 seconds
 * after setup, unless the menu has already asked for one through loadMainURL; only the first
 * request is honoured. OneSignal foreground notifications raise per-mode counters kept in
 * preferences and reload the menu. Opened notifications launch ResultActivity. Camera and file
 * results are handed back to the web view's file chooser callback.
 */
package xyz.miretra;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

import xyz.miretra.components.WebLoaderProgressHandler;
import xyz.miretra.components.WebPageView;

public class MainActivity extends AppCompatActivity implements OneSignal.OSNotificationOpenedHandler, WebLoaderProgressHandler {

    public static final String TAG = "MIRETRA";
    public static final String PREF_LAST_URL = "last_main_url";

    public static final String PREF_NOTIF_NEWS_COUNT = "notif_news_count";
    public static final String PREF_NOTIF_RESULT_COUNT = "notif_result_count";


    WebPageView topmenuPage;
    WebPageView webPageView;
    ConstraintLayout appLoaderView;
    ProgressBar loaderProgress;
    TextView progressText;

    boolean showLoadProgress = true;

    public String mCameraPhotoPath;
    public ValueCallback<Uri[]> mFilePathCallback;
    public boolean mainURLCalled = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rest of onCreate depends on order: the OneSignal handlers are set first, the layout
        // must be inflated before initLayout, and initLayout must run before
        // handleLoaderPercentage, which uses webPageView.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        OneSignal.sendTag("MIRETRA_ID", BuildConfig.APPLICATION_ID);
        OneSignal.sendTag("MIRETRA_BUILD", BuildConfig.VERSION_CODE+"");

        OneSignal.setNotificationOpenedHandler(this);

        OneSignal.setNotificationWillShowInForegroundHandler(notificationReceivedEvent -> {
            OSNotification notification = notificationReceivedEvent.getNotification();
            String title = notification.getTitle();
            JSONObject data = notification.getAdditionalData();
            // Missing additional data or a missing mode yields "", which matches neither counter.
            String mode = data != null ? data.optString("mode", "") : "";
            Log.d("NOTIFX", title+" - "+mode);
            // The mode is trimmed and lower-cased, so " News " counts as news; other modes are
            // shown without being counted.
            mode = mode.trim().toLowerCase();
            if(mode.equals("result") || mode.equals("news")) {
                if(mode.equals("result")) addNotifResultCount(); else addNotifNewsCount();
                // WebView calls must run on the UI thread; any failure, such as the menu not yet
                // existing, is ignored.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            topmenuPage.reload();
                        } catch (Exception ignored) {
                        }
                    }

                });
            }

            // Passing the notification to complete lets OneSignal go on to display it.
            notificationReceivedEvent.complete(notification);
            Log.d("NOTIFX", "notif completed: " + title);
        });
        // Prompt for push notifications
        OneSignal.promptForPushNotifications();

        if(BuildConfig.HideStatusBar) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }


        setContentView(R.layout.activity_main_bottommenu);

        initLayout();

        handleLoaderPercentage();

        ArrayList<String> arr = new ArrayList<>();
        arr.add(Manifest.permission.CAMERA);
        arr.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        arr.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arr.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Asks only for permissions still denied, in one batched request; notification permission
        // is added only on Android 13 and later.
        checkPermission(arr, 1);

    }

    protected void handleLoaderPercentage() {
        appLoaderView = findViewById(R.id.app_loader_mask);
        loaderProgress = findViewById(R.id.mask_progressbar);
        progressText = findViewById(R.id.progress_text);
        // Makes this activity receive the main page's load progress through
        // onWebviewProgressChanged.
        webPageView.setProgressHandler(this);
    }

    /**
     * Fades the overlay out over 800 ms, then resets the bar to 0% and re-enables progress display
     * for the next load.
     */
    public void hideProgressView() {
        appLoaderView.animate().alpha(0.0f).setDuration(800).withEndAction(new Runnable() {
            @Override
            public void run() {
                if(BuildConfig.AllowAutoRotate) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
                appLoaderView.setVisibility(View.INVISIBLE);
                progressText.setText("0%");
                loaderProgress.setProgress(0);
                showLoadProgress = true;
            }
        }).start();
    }


    /**
     * Does nothing unless AdjustTopBarHeight is set. On screens wider than 400 dp the menu height
     * is fixed at 50 dp; e.g. 1080 px at density 2.5 is 432 dp, giving 125 px.
     */
    protected void adjustTopmenuHeight() {
        if (!BuildConfig.AdjustTopBarHeight) return;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;

        float screenWidthDp = screenWidth / displaymetrics.density;

        if (screenWidthDp > 400) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)topmenuPage.getLayoutParams();
            params.height = (int) (50 * displaymetrics.density);
            topmenuPage.setLayoutParams(params);
        }
    }

    /**
     * forceHeight is in dp and is converted to pixels, e.g. 60 at density 3 gives 180 px; the
     * change applies only when AdjustTopBarHeight is set.
     */
    public void forceTopmenuHeight(final int forceHeight) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!BuildConfig.AdjustTopBarHeight) return;
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)topmenuPage.getLayoutParams();
                params.height = (int) (forceHeight * displaymetrics.density);
                topmenuPage.setLayoutParams(params);
            }
        });

    }




    /**
     * The early return keeps repeated progress events from restarting the fade-in.
     */
    public void showProgressView() {
        if(appLoaderView.getVisibility() == View.VISIBLE) return;
        appLoaderView.setAlpha(0.0f);
        appLoaderView.setVisibility(View.VISIBLE);
        appLoaderView.animate().alpha(1.0f).setDuration(500).withEndAction(new Runnable() {
            @Override
            public void run() {
               showLoadProgress = true;
            }
        }).start();
    }

    /**
     * Progress is clamped to 100 and shown as two digits, e.g. 7 gives "07%".
     */
    @Override
    public void onWebviewProgressChanged(WebView view, int newProgress) {
        if(!showLoadProgress) return;
        showProgressView();
        newProgress = Math.min(newProgress, 100);
        progressText.setText(String.format("%02d%%", newProgress));
        loaderProgress.setProgress(newProgress);

        // Clearing showLoadProgress stops later events from reopening the overlay until
        // hideProgressView finishes, about 1 s delay plus 800 ms fade.
        if(newProgress >= 100) {
            showLoadProgress = false;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideProgressView();
                }
            }, 1000);

        }
    }

    private void initLayout() {
        topmenuPage = findViewById(R.id.top_browser);
        webPageView = findViewById(R.id.browser);

        webPageView.setActivity(this);

        adjustTopmenuHeight();


        // The API controls webPageView but is exposed on the top menu; setTopView names the view
        // that receives callbacks such as the js_currentURL result.
        BrowserNativeAPI api = new BrowserNativeAPI(this, webPageView);
        api.setTopView(topmenuPage);

        topmenuPage.addJavascriptInterface(api, "miretra");

        topmenuPage.loadUrl(BuildConfig.MENU_SERVER_URL);
        topmenuPage.setBackgroundColor(Color.TRANSPARENT);


        // The delay gives the menu page time to call js_loadMainURL first; because of
        // mainURLCalled, whichever call comes first wins.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                String startURL = Utils.getPrefString(MainActivity.this, PREF_LAST_URL);
                // A saved URL shorter than 3 characters, including an empty one, falls back to
                // SERVER_URL.
                if (startURL.length() < 3) {
                    startURL = BuildConfig.SERVER_URL;
                }
                loadMainURL(startURL);
            }
        }, 8000);
    }

    /**
     * Saves the URL first, so "__home__" and the next launch reuse it, then sets the flag so that
     * every later call does nothing.
     */
    public void loadMainURL(String url){
        if(mainURLCalled) return;
        Utils.savePrefString(this, PREF_LAST_URL, url);
        mainURLCalled = true;
        webPageView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webPageView != null && webPageView.canGoBack()) {
            webPageView.goBack();
        } else {
            super.onBackPressed();
        }
    }



    protected void showResultPage(String url, String title) {
        Intent resultIntent = new Intent(this, ResultActivity.class);
        resultIntent.putExtra("url", url);
        resultIntent.putExtra("title", title);
        startActivity(resultIntent);
    }

    /**
     * The menu is reloaded on every resume, including the first one right after onCreate.
     */
    @Override
    public void onResume() {
        topmenuPage.reload();
        topmenuPage.setBackgroundColor(Color.TRANSPARENT);

        super.onResume();
    }


    @Override
    public void notificationOpened(OSNotificationOpenedResult osNotificationOpenedResult) {
        OSNotification notification = osNotificationOpenedResult.getNotification();
        JSONObject data = notification.getAdditionalData();
        if(data == null) return;
        Log.d(TAG, "Notification data: "+data.toString());
        String mode = data.optString("mode", "");
        // Unlike the foreground handler, mode is compared exactly here, so "Result" opens nothing.
        switch (mode) {
            case "result":
            case "news":
                String url = data.optString("url", "");
                String title = data.optString("title", "");
                showResultPage(url, title);
                break;
        }

    }

    /**
     * Read-increment-write on the preference, e.g. a stored 2 becomes 3; calls are not
     * synchronised.
     */
    public void addNotifResultCount(){
        long count = getNotifResultCount() + 1;
        Utils.savePrefLong(this, PREF_NOTIF_RESULT_COUNT, count);
    }

    public long getNotifResultCount() {
       return Utils.getPrefInt(this, PREF_NOTIF_RESULT_COUNT);
    }

    public void addNotifNewsCount(){
        long count = getNotifNewsCount() + 1;
        Utils.savePrefLong(this, PREF_NOTIF_NEWS_COUNT, count);
    }

    public long getNotifNewsCount() {
        return Utils.getPrefInt(this, PREF_NOTIF_NEWS_COUNT);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri[] results = null;
        Log.e("XXX", "RES "+ requestCode+"  "+resultCode);
        // Request code 1 delivers the file chooser result; without a pending callback it is passed
        // to the superclass.
        if (requestCode == 1) {
            if (mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            if (resultCode == Activity.RESULT_OK) {
                // Without intent data, the expected camera photo path is used if one was set.
                if (data == null) {
                    Log.e("XXX", "x1");
                    if (mCameraPhotoPath != null) {
                        Log.e("XXX", "MC: " + mCameraPhotoPath);
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    try {
                        // Without extras, the data string is taken as a picked file's URI; with
                        // extras, the "data" bitmap is saved to a new image file as JPEG at
                        // quality 100 and that file is returned.
                        if(data.getExtras() == null) {
                            String dataString = data.getDataString();
                            if (dataString != null) {
                                Log.e("XXX", "Results: " + dataString);
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        }else{
                            Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
                            File file = WebPageView.createImageFile();
                            String saveFilePath = file.getAbsolutePath();
                            try (FileOutputStream out = new FileOutputStream(saveFilePath)) {
                                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                results = new Uri[]{Uri.fromFile(file)};
                            } catch (IOException ex) {
                                Utils.alert(this, "Error saving image: "+ex.getMessage());
                            }
                        }
                    }catch (Exception e) {
                        Utils.alert(this, "Error Reading File: "+ e.getMessage());
                    }
                }
            }

            // The callback is always answered, with null when nothing was picked or an error
            // occurred. It is then cleared so the next chooser can register its own.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;

            return;
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Clears all of the app's user data through ActivityManager, not only its cache; a failure is
     * only logged.
     */
    private void clearCache() {
       try{
           ((ActivityManager)getApplicationContext().getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
       }catch (Exception e) {
           Log.e(TAG, "Error clear cache");
           e.printStackTrace();
       }
    }



    /**
     * Sends a separate request for each permission that is denied, all with the same code.
     */
    public void checkPermission(String[] permissions, int cb_code) {
        for(String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this,new String[]{permission},cb_code);
            }
        }
    }

    public void checkPermission(ArrayList<String> permissionList, int cb_code) {
        ArrayList<String> deniedPermissions = new ArrayList<String>();
        for(String permission : permissionList) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(permission);
            }
        }
        // Returns with no request when every permission is already granted.
        if(deniedPermissions.size() < 1) return;
        Log.i(TAG, "permission list"+deniedPermissions.toString());

        ActivityCompat.requestPermissions(this,deniedPermissions.toArray(new String[0]),cb_code);
    }
}
