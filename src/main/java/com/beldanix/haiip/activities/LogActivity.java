package com.beldanix.haiip.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.beldanix.haiip.R;
import com.beldanix.haiip.core.VpnStatus;

/** The VPN log: the lines logged so far, then new lines as they are logged. */
public class LogActivity extends AppCompatActivity implements VpnStatus.LogListener {

    private ArrayAdapter<String> log_adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        ListView log_list = findViewById(R.id.log_list);
        log_adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        log_list.setAdapter(log_adapter);

        // VpnStatus 의 잠금 안에서 읽고 등록해야 그 사이의 줄이 빠지거나 두 번 들어가지 않는다.
        synchronized (VpnStatus.class) {
            log_adapter.addAll(VpnStatus.getlogbuffer());
            VpnStatus.addLogListener(this);
        }
    }

    @Override
    public void newLog(final String line) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log_adapter.add(line);
            }
        });
    }

    @Override
    protected void onDestroy() {
        VpnStatus.removeLogListener(this);
        super.onDestroy();
    }
}
