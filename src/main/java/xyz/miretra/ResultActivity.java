/*
 * Displays one page, given by the "url" and "title" intent extras, in its own web view with a
 * BrowserNativeAPI attached. An empty URL falls back to RESULT_SERVER_URL and an empty title to a
 * fixed default. No top view is set on this API. The up button closes the activity, while back
 * first steps through the web view's history.
 */
package xyz.miretra;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import xyz.miretra.components.WebPageView;

public class ResultActivity extends AppCompatActivity {
    WebPageView webPageView;
    protected String url;
    protected String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        if(BuildConfig.AllowAutoRotate) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        Intent intent = this.getIntent();
        this.url = intent.getStringExtra("url");
        this.title = intent.getStringExtra("title");
        // A missing or empty title extra is replaced by the fixed default so the action bar never
        // shows a blank title.
        if(this.title == null || this.title.isEmpty())
            this.title = "Pemberitahuan";

        setTitle(this.title);

        initLayout();
    }

    private void initLayout() {
        ActionBar actionBar = getSupportActionBar();
        // The up arrow is enabled before the content view is set; pressing it reaches
        // onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_result);
        webPageView = findViewById(R.id.browser);

        // js_ commands that need MainActivity answer with their not-supported codes here.
        BrowserNativeAPI api = new BrowserNativeAPI(this, webPageView);
        webPageView.addJavascriptInterface(api, "miretra");

        if(url != null && !url.isEmpty())
            webPageView.loadUrl(url);
        else
            webPageView.loadUrl(BuildConfig.RESULT_SERVER_URL);

    }


    private void backHome() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button is handled here; it finishes the activity rather than stepping back
        // through the page history.
        switch (item.getItemId()) {
            case android.R.id.home:
                backHome();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        if (webPageView != null && webPageView.canGoBack()) {
            webPageView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
