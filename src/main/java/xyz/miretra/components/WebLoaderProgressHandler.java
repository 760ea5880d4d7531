/*
 * Receives each page-load progress value that WebPageView reports, with the view that sent it.
 */
package xyz.miretra.components;

import android.webkit.WebView;

public interface WebLoaderProgressHandler {
    void onWebviewProgressChanged(WebView view, int newProgress);
}
