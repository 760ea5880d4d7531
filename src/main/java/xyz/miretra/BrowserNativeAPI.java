/*
 * Gives the page's JavaScript string-returning commands to load URLs in the main web view, open
 * result windows, set the activity title, report and reset notification counters, and size the top
 * menu. Each command returns its status string at once. Any view or activity work is posted to the
 * UI thread, so "OK" means the work was queued, not that it has finished. Commands that need
 * MainActivity check isFromMainActivity, or test the activity type, before casting. js_currentURL
 * cannot return its value directly, so it answers later by calling a JavaScript callback in the
 * top view.
 */
package xyz.miretra;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.miretra.components.WebPageNativeAPI;
import xyz.miretra.components.WebPageView;

public class BrowserNativeAPI extends WebPageNativeAPI {

    /**
     * True only when the host activity is MainActivity; it guards the casts in js_loadUrl,
     * js_loadMainURL and js_topMenuHeight.
     */
    public boolean isFromMainActivity;

    public BrowserNativeAPI(Activity activity, WebView view) {
        super(activity, view);
        this.view = view;
        isFromMainActivity = activity instanceof MainActivity;
    }

    /**
     * Expects JSON with url, and optionally title, new_window (default false) and clear_history
     * (default true), and answers "INVALID JSON PARAM" on a parse error.
     */
    public String js_loadUrl(String param) {
        Log.d("BNA", "loadurl param: "+ param);
        JSONObject o;
        try {
            o = new JSONObject(param);
        }catch (JSONException e) {
            return "INVALID JSON PARAM";
        }

        String title = o.optString("title");
        String url = o.optString("url");
        boolean newWindow = o.optBoolean("new_window", false);
        // "__home__" always clears history, whatever clear_history says.
        boolean clearHistory = url.equals("__home__") || o.optBoolean("clear_history", true);

        // "__home__" is replaced by the last saved main URL; a saved value shorter than 3
        // characters, e.g. "ab", falls back to SERVER_URL.
        if(url.equals("__home__")) {
            url = Utils.getPrefString(activity, MainActivity.PREF_LAST_URL, BuildConfig.SERVER_URL);
            if(url.length() < 3) {
                url = BuildConfig.SERVER_URL;
            }
        }

        final String finalUrl = url;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new window is opened only from MainActivity; elsewhere new_window is ignored
                // and the URL loads in place.
                if(newWindow && isFromMainActivity) {
                    ((MainActivity)activity).showResultPage(finalUrl, title);
                }else{
                    view.stopLoading();
                    // The history is cleared now and again after the page finishes, but only when
                    // the view is a WebPageView.
                    if(clearHistory) {
                        if(view instanceof WebPageView) {
                            Log.d("BNA", "clear history");
                            view.clearHistory();
                            ((WebPageView)view).setClearHistoryOnFinished(true);
                        }
                    }
                    view.loadUrl(finalUrl);
                }

            }
        });
        return "OK";
    }

    /**
     * Ignored by MainActivity.loadMainURL once a main URL has already been loaded.
     */
    public String js_loadMainURL(String url) {
        if(!isFromMainActivity) {
            return "NOT_SUPPORTED_ACT";
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)activity).loadMainURL(url);
            }
        });
        return "OK";
    }

    public String js_setActivityTitle(String title) {
        if(activity == null) return "FAIL_NOT_SUPPORTED";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.setTitle(title);
                }catch (Exception e) {
                    Log.e("BNA", "ERROR SET TITLE", e);
                }
            }
        });
        return "OK";
    }

    public String js_openResultWindow(String param) {

        // Answers "FAIL_UNSUPPORTED_ACTIVITY" from any activity other than MainActivity, before
        // the parameter is parsed.
        if(!(activity instanceof MainActivity)) return "FAIL_UNSUPPORTED_ACTIVITY";

        JSONObject o;
        try {
            o = new JSONObject(param);
        }catch (JSONException e) {
            return "INVALID JSON PARAM";
        }
        String title = o.optString("title");
        String url = o.optString("url");
        // The placeholder "__result__" stands for RESULT_SERVER_URL; any other value is passed
        // through to ResultActivity unchanged.
        if(url != null && url.equals("__result__")) {
            url = BuildConfig.RESULT_SERVER_URL;
        }
        final String finalUrl = url;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)activity).showResultPage(finalUrl, title);
            }
        });
        return "OK";
    }



    public String js_notifResultCount(String param) {
        return ""+ Utils.getPrefInt(activity, MainActivity.PREF_NOTIF_RESULT_COUNT);
    }

    public String js_notifNewsCount(String param) {
        return ""+ Utils.getPrefInt(activity, MainActivity.PREF_NOTIF_NEWS_COUNT);
    }

    /**
     * Returns the sum of the result and news counters as decimal text, e.g. 2 + 3 gives "5".
     */
    public String js_notifCount(String param) {
        int totalCount = Utils.getPrefInt(activity, MainActivity.PREF_NOTIF_RESULT_COUNT) +
                            Utils.getPrefInt(activity, MainActivity.PREF_NOTIF_NEWS_COUNT);
        return ""+ totalCount;
    }

    public String js_clearResultCount(String param) {
        try {
            // A null param throws here; the catch absorbs it, so the counter is still reset.
            if (param.equals("clear_notif"))
                OneSignal.clearOneSignalNotifications();
        }catch (Exception e) {
            e.printStackTrace();
        }
        Utils.savePrefLong(activity, MainActivity.PREF_NOTIF_RESULT_COUNT, 0);
        return "OK";
    }

    public String js_clearNewsCount(String param) {
        try {
            if (param.equals("clear_notif"))
                OneSignal.clearOneSignalNotifications();
        }catch (Exception e) {
            e.printStackTrace();
        }
        Utils.savePrefLong(activity, MainActivity.PREF_NOTIF_NEWS_COUNT, 0);
        return "OK";
    }

    /**
     * Takes a height in dp as decimal text, and answers "ERR_INVALID_PARAM" for non-numeric input.
     */
    public String js_topMenuHeight(String heightStr) {
        if(!isFromMainActivity) return "ERR_NOT_SUPPORTED";
        int height;
        try {
            height = Integer.parseInt(heightStr);
        }catch (Exception e) {
            return "ERR_INVALID_PARAM";
        }
        ((MainActivity)activity).forceTopmenuHeight(height);
        return "OK";
    }

    /**
     * Answers "THREAD_PENDING" at once; the URL is read later on the UI thread and delivered to
     * the top view as DeviceAPI.__callbackResult(fn, url).
     */
    public String js_currentURL(String threadCallbackFn) {
        if(this.view == null) return "NO_VIEW";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String currentURL = view.getUrl();
                // Both arguments are JSON-quoted so they are valid JavaScript string literals; a
                // null URL becomes the text "null".
                String param = String.format("DeviceAPI.__callbackResult(%s, %s);",
                        JSONObject.quote(String.valueOf(threadCallbackFn)),
                        JSONObject.quote(String.valueOf(currentURL)));
                BrowserNativeAPI.this.sendJavascript(param, topView);
            }
        });
        return "THREAD_PENDING";
    }
}
