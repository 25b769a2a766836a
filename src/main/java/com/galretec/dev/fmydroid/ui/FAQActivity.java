package com.galretec.dev.fmydroid.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.galretec.dev.fmydroid.R;
import com.galretec.dev.fmydroid.network.FMLConnectionController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Simple Activity for showing FAQ
 */
public class FAQActivity extends BaseActivity {

    /**
     * Initialize UI
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Determinate mode is needed so the setProgress values below show as a fill level.
        setSupportProgressBarIndeterminate(false);
        setContentView(R.layout.activity_view_illustrated);

        // Configure the actionbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true); // Up navigation possible
        actionBar.setTitle(R.string.faq);
        
        // Add the page
        WebView webView = (WebView) findViewById(R.id.content);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView progress runs 0 to 100 while the window progress bar runs 0 to 10000, so
                // 50 becomes 5000.
                setProgress(progress*100);
            }
        });
        
        // Without a network connection no content is loaded and the page stays empty.
        if (!FMLConnectionController.isConnectionAvailable(this)) {
            Toast.makeText(this,R.string.no_network_error,Toast.LENGTH_SHORT).show();
        } else {
            int textColor = getResources().getColor(R.color.very_dark_blue_green);
            // Only the RGB bytes are kept and alpha is dropped, e.g. 0xFF336655 becomes "#336655".
            int red = (textColor >> 16) & 0xFF;
            int green = (textColor >> 8) & 0xFF;
            int blue = (textColor >> 0) & 0xFF;
            String htmlColor = String.format("#%02x%02x%02x", red, green, blue);
            String data = "<font size='2' color='"+htmlColor+"'>"+getHTMLText() + "</font>";
            // With a null base URL the string is rendered as inline HTML.
            webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
            // The layout background shows behind the text.
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
        
    }
    

    /**
     * User data changes are not relevant for this Activity
     */
    @Override
    protected void onUserManagerChange(Bundle data) {
        // Nothing to do
    }
    

    
    /**
     * Reads the HTML text from /res/raw/ folder as a long string
     * 
     * @return The HTML text (if found, empty string otherwise)
     */
    private String getHTMLText() {
        InputStream inputStream = null;
        StringBuffer strBuffer = new StringBuffer();
        try {
            inputStream = getResources().openRawResource(R.raw.faq);
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            // Line breaks are dropped, so the end of one line runs straight into the start of the
            // next.
            String str = br.readLine();
            while (str != null) {
                strBuffer.append(str);
                str = br.readLine();
            }

        } catch (IOException e) {
            // return what has been read so far
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
        // This returns an empty string if nothing could be read.
        return strBuffer.toString();
    }
    
    /**
     * Manage menu options
     * 
     * @param item The MenuItem selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean superCall;
        switch (item.getItemId()) {
            case android.R.id.home:
                // App Icon: close
                finish();
                superCall = false;
                break;
            default:
                superCall = true;
        }
        if (superCall) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
