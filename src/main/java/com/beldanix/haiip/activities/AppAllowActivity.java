/*
 * Shows a checklist of every installed app except this one, sorted by display name, with a radio
 * choice of include or exclude mode. PackageManager supplies the list. The checks are restored
 * from the package names ConfigManager holds. The save button writes the mode and the checked
 * package names back, then closes the screen.
 */
package com.beldanix.haiip.activities;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.beldanix.haiip.R;
import com.beldanix.haiip.core.ConfigManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The apps whose traffic the tunnel takes: the checked apps only (include) or all but the checked
 * apps (exclude). Stored in ConfigManager on save; OpenVPNService reads it when it builds the tunnel.
 */
public class AppAllowActivity extends AppCompatActivity {

    /**
     * Holds the apps in the same order as the ListView rows, so row position i maps to
     * app_list.get(i) both when checks are restored and when they are saved.
     */
    private final ArrayList<ApplicationInfo> app_list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_allow);

        final ConfigManager configManager = ConfigManager.getInstance(getApplicationContext());
        PackageManager pm = getPackageManager();

        final RadioGroup app_allow_mode = findViewById(R.id.app_allow_mode);
        // Any stored mode other than include selects the exclude button.
        app_allow_mode.check(configManager.getAppAllowIsInclude() ? R.id.app_allow_include : R.id.app_allow_exclude);

        // 이 앱은 빼고 이름순으로
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if (!info.packageName.equals(getPackageName())) {
                app_list.add(info);
            }
        }
        // Sorting happens before the labels are built, so labels and app_list stay aligned by
        // index.
        Collections.sort(app_list, new ApplicationInfo.DisplayNameComparator(pm));

        ArrayList<String> app_names = new ArrayList<>();
        for (ApplicationInfo info : app_list) {
            app_names.add(info.loadLabel(pm).toString());
        }

        final ListView app_allow_list = findViewById(R.id.app_allow_list);
        app_allow_list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, app_names));
        ArrayList<String> allowed = configManager.getAppAllowList();
        for (int i = 0; i < app_list.size(); i++) {
            // A package stored earlier but no longer installed has no row, so it shows no check
            // and is dropped at the next save.
            app_allow_list.setItemChecked(i, allowed.contains(app_list.get(i).packageName));
        }

        Button app_allow_save_btn = findViewById(R.id.app_allow_save_btn);
        app_allow_save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> checked = new ArrayList<>();
                for (int i = 0; i < app_list.size(); i++) {
                    if (app_allow_list.isItemChecked(i)) {
                        checked.add(app_list.get(i).packageName);
                    }
                }
                // Mode and list are written together, and only from this button; leaving with back
                // keeps the stored values unchanged.
                configManager.setAppAllowIsInclude(app_allow_mode.getCheckedRadioButtonId() == R.id.app_allow_include);
                configManager.setAppAllowList(checked);
                Toast.makeText(getApplicationContext(), "저장되었습니다.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
