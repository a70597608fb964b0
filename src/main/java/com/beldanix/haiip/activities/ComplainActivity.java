/*
 * Opens a fixed web page in a WebView with JavaScript and DOM storage turned on; a subclass
 * changes the page by overriding pageUrl. When the starting intent carries a non-empty myip_id, it
 * is URL-encoded and appended as a query parameter. Back first walks the WebView history and
 * leaves the screen only when there is none.
 */
package com.beldanix.haiip.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.beldanix.haiip.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The vendor's inquiry page in a WebView, given the myip_id extra when there is one. The chat
 * screen is the same with another page.
 */
public class ComplainActivity extends AppCompatActivity {

    public static final String COMPLAIN_URL = "https://m.vendor.example/service/myip/inquiry.php";

    private WebView complain_webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain);

        complain_webview = findViewById(R.id.complain_webview);
        complain_webview.getSettings().setJavaScriptEnabled(true);
        complain_webview.getSettings().setDomStorageEnabled(true);
        // 페이지 안의 링크도 이 화면에서 연다.
        complain_webview.setWebViewClient(new WebViewClient());

        String url = pageUrl();
        String myip_id = getIntent().getStringExtra("myip_id");
        if (myip_id != null && !myip_id.isEmpty()) {
            try {
                // If the encoding exception occurs, the page loads without the parameter.
                url += "?myip_id=" + URLEncoder.encode(myip_id, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        complain_webview.loadUrl(url);
    }

    /**
     * The hook a subclass overrides to load another address with the same WebView setup.
     */
    protected String pageUrl() {
        return COMPLAIN_URL;
    }

    @Override
    public void onBackPressed() {
        // Back steps through pages visited inside the WebView before it closes the activity.
        if (complain_webview.canGoBack()) {
            complain_webview.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
