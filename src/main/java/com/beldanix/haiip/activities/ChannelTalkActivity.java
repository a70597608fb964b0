package com.beldanix.haiip.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.beldanix.haiip.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** The vendor's chat page in a WebView, given the myip_id extra when there is one. */
public class ChannelTalkActivity extends AppCompatActivity {

    public static final String CHAT_URL = "https://m.vendor.example/service/myip/chat.php";

    private WebView channel_talk_webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_talk);

        channel_talk_webview = (WebView) findViewById(R.id.channel_talk_webview);
        channel_talk_webview.getSettings().setJavaScriptEnabled(true);
        channel_talk_webview.getSettings().setDomStorageEnabled(true);
        // 페이지 안의 링크도 이 화면에서 연다.
        channel_talk_webview.setWebViewClient(new WebViewClient());

        String url = CHAT_URL;
        String myip_id = getIntent().getStringExtra("myip_id");
        if (myip_id != null && !myip_id.isEmpty()) {
            try {
                url += "?myip_id=" + URLEncoder.encode(myip_id, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        channel_talk_webview.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (channel_talk_webview.canGoBack()) {
            channel_talk_webview.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
