package com.beldanix.haiip.activities;

/** The vendor's chat page in a WebView, given the myip_id extra when there is one. */
public class ChannelTalkActivity extends ComplainActivity {

    public static final String CHAT_URL = "https://m.vendor.example/service/myip/chat.php";

    @Override
    protected String pageUrl() {
        return CHAT_URL;
    }
}
