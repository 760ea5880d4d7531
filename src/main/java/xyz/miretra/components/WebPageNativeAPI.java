/*
 * Gives page scripts one reflective entry point. call() looks up a public js_<name>(String) method
 * on the runtime class, so a subclass adds a function just by declaring one, and every result goes
 * back as a string. sendJavascript() pushes script the other way, into this object's view or into
 * a given one.
 */
package xyz.miretra.components;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The bridge that a page calls: call(name, param) answers js_name(param) of this object.
 */
public class WebPageNativeAPI {

    protected Activity activity;
    protected WebView view;
    protected WebView topView;

    public WebPageNativeAPI(Activity activity, WebView view) {
        this.activity = activity;
        this.view = view;
    }

    public void setTopView(WebView topView) {
        this.topView = topView;
    }

    /**
     * Bridge methods run on a WebView background thread, not the UI thread. A null or void result
     * comes back as the string "null", and an exception thrown inside the method is logged and
     * answered with ERR_CALL_FAILED.
     */
    @JavascriptInterface
    public String call(String name, String param) {
        Method method;
        try {
            method = getClass().getMethod("js_" + name, String.class);
        } catch (NoSuchMethodException e) {
            return "ERR_UNKNOWN_FUNCTION";
        }
        try {
            return String.valueOf(method.invoke(this, param));
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.e("WPNA", "ERROR CALL " + name, e);
            return "ERR_CALL_FAILED";
        }
    }

    public void sendJavascript(final String js, WebView target) {
        final WebView page = target != null ? target : view;
        // evaluateJavascript must run on the UI thread, hence the post; the result callback is
        // null, so the script's value is dropped.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                page.evaluateJavascript(js, null);
            }
        });
    }
}
