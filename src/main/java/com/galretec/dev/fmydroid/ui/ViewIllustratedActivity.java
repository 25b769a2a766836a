/*
 * Shows one image in a WebView, taking its URL from the launching intent's action string. With no
 * network it shows a toast and loads nothing, and an empty URL gets a different toast. Otherwise
 * the page is a single img tag at full width, loaded from the cache when present or else from the
 * network, and page progress drives the window progress bar.
 */
package com.galretec.dev.fmydroid.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.network.FMLConnectionController;

public class ViewIllustratedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Determinate mode, so the values from onProgressChanged show as a filling bar.
        setSupportProgressBarIndeterminate(false);

        setContentView(R.layout.activity_view_illustrated);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(R.string.illustrated);

        WebView webView = (WebView) findViewById(R.id.content);
        // Overview mode with a wide viewport fits the full-width image to the screen at first, and
        // built-in zoom lets the user enlarge it.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // With a WebViewClient set, navigation stays inside this WebView.
        webView.setWebViewClient(new WebViewClient());

        WebChromeClient webChromeClient = new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports 0 to 100 while the window progress scale runs 0 to 10000, so 50
                // becomes 5000 and 100 fills the bar.
                setProgress(progress * 100);
            }

        };
        webView.setWebChromeClient(webChromeClient);

        if (!FMLConnectionController.isConnectionAvailable(this)) {
            Toast.makeText(this, R.string.no_network_error, Toast.LENGTH_SHORT).show();
        } else {

            // The image URL is carried as the intent's action.
            String url = getIntent().getAction();

            if (!TextUtils.isEmpty(url)) {
                // load the image
                final String HTML_FORMAT = "<img src=\"%s\" width=\"100%%\"/>";
                // The URL is HTML-encoded so a quote or ampersand in it stays inside the src
                // attribute, and the %% in the format becomes a literal %, giving width="100%".
                String html = String.format(HTML_FORMAT, TextUtils.htmlEncode(url));
                webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
            }

            else {
                Toast.makeText(this, R.string.illustration_unavailable_error,
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    protected void onUserManagerChange(Bundle data) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = true;

        switch (item.getItemId()) {

        // Up finishes this activity, returning to whichever screen started it.
        case android.R.id.home:
            finish();
            break;

        default:
            consumed = super.onOptionsItemSelected(item);
            break;
        }

        return consumed;
    }

}
