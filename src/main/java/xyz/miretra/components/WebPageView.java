/*
 * A WebView inflated from layout with JavaScript and DOM storage on. It reports load progress to
 * an optional handler, can wipe its back history once a page finishes, and serves page file inputs
 * with a picker that also offers the camera. The file chooser works only when setActivity() was
 * given a MainActivity. That activity receives the page's callback and the photo path, and later
 * gets the pick result under request code 1.
 */
package xyz.miretra.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import xyz.miretra.BuildConfig;
import xyz.miretra.MainActivity;

public class WebPageView extends WebView {

    protected WebLoaderProgressHandler progressHandler;
    protected boolean clearHistoryOnFinished = false;
    protected Activity activity;

    public WebPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The flag is one-shot: it is dropped before clearing, so only the first page that
                // finishes after it was set loses the history.
                if (clearHistoryOnFinished) {
                    clearHistoryOnFinished = false;
                    view.clearHistory();
                }
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressHandler != null) progressHandler.onWebviewProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                // Returning false, including when no activity was set, tells WebView the input is
                // not handled here.
                if (!(activity instanceof MainActivity)) return false;
                MainActivity main = (MainActivity) activity;
                main.mFilePathCallback = filePathCallback;

                Intent content = new Intent(Intent.ACTION_GET_CONTENT);
                content.addCategory(Intent.CATEGORY_OPENABLE);
                content.setType("*/*");
                Intent chooser = Intent.createChooser(content, null);
                // If the photo file can't be made, the chooser still opens, just without the
                // camera entry. The stored path keeps the file: scheme, and FileProvider turns the
                // file into a content URI that the camera app may write to.
                try {
                    File photo = createImageFile();
                    main.mCameraPhotoPath = "file:" + photo.getAbsolutePath();
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(main, BuildConfig.APPLICATION_ID + ".fileprovider", photo));
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
                } catch (IOException e) {
                    Log.e("WPV", "no camera file", e);
                }
                main.startActivityForResult(chooser, 1);
                return true;
            }
        });
    }

    public void setProgressHandler(WebLoaderProgressHandler progressHandler) {
        this.progressHandler = progressHandler;
    }

    public void setClearHistoryOnFinished(boolean clearHistoryOnFinished) {
        this.clearHistoryOnFinished = clearHistoryOnFinished;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public static File createImageFile() throws IOException {
        // The result of mkdirs is ignored. The stamp is eight date digits, an underscore and six
        // time digits, kept in ASCII by Locale.US. createTempFile adds a random part after it, so
        // two photos taken in the same second still get distinct .jpg files, each already created.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("JPEG_" + stamp + "_", ".jpg", dir);
    }
}
