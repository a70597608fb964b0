/*
 * Edits whether a custom DNS server is used and what its address is. Both values are loaded from
 * ConfigManager at start. They are written back only by the save button, which then closes the
 * screen.
 */
package com.beldanix.haiip.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.beldanix.haiip.R;
import com.beldanix.haiip.core.ConfigManager;
import com.google.android.material.materialswitch.MaterialSwitch;

/** Custom DNS on/off and its address, stored in ConfigManager; OpenVPNService uses them for the tunnel. */
public class DnsSettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dns_setting);

        final ConfigManager configManager = ConfigManager.getInstance(getApplicationContext());
        final MaterialSwitch dns_custom_switch = findViewById(R.id.dns_custom_switch);
        final EditText dns_custom_ip = findViewById(R.id.dns_custom_ip);

        // The listener is attached before the stored value is applied, and the field's enabled
        // state is also set directly afterwards, because setChecked with an unchanged value does
        // not call the listener.
        dns_custom_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dns_custom_ip.setEnabled(isChecked);
            }
        });
        dns_custom_switch.setChecked(configManager.getDnsCustom());
        dns_custom_ip.setEnabled(dns_custom_switch.isChecked());
        dns_custom_ip.setText(configManager.getCustomDnsIP());

        Button dns_save_btn = findViewById(R.id.dns_save_btn);
        dns_save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String dns_ip = dns_custom_ip.getText().toString().trim();
                // An empty address blocks saving only while the switch is on; with it off, the
                // trimmed text is stored even if it is empty.
                if (dns_custom_switch.isChecked() && dns_ip.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "DNS 주소를 입력해 주세요.", Toast.LENGTH_SHORT).show();
                    dns_custom_ip.requestFocus();
                    return;
                }
                configManager.setDnsCustom(dns_custom_switch.isChecked());
                // The address is stored even when custom DNS is off, so turning it back on later
                // shows it again.
                configManager.setCustomDnsIP(dns_ip);
                finish();
            }
        });
    }
}
