/*
 * Lists every installed app as its label and package name with a check box, pre-checking those
 * found in the comma-separated pref 30. Each tap rebuilds the list of checked package names from
 * scratch and saves it back; ProxyService reads that pref when it next builds the VPN.
 */
package io.github.alrerel.igniter.exempt.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.config.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The installed apps with check boxes; the checked ones are kept out of the VPN (pref "30"). */
public class ExemptAppActivity extends AppCompatActivity {
    public ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        // An empty pref splits into a single empty string, which matches no package.
        List<String> stored = Arrays.asList(ConfigManager.getStringPref(this, "30").split(","));
        List<String> rows = new ArrayList<>();
        for (ApplicationInfo app : apps) {
            rows.add(pm.getApplicationLabel(app) + "\n" + app.packageName);
        }
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, rows));
        // Rows and apps share the same indexes, so list position i always stands for apps.get(i).
        for (int i = 0; i < apps.size(); i++) {
            list.setItemChecked(i, stored.contains(apps.get(i).packageName));
        }
        list.setOnItemClickListener((parent, view, position, id) -> {
            List<String> checked = new ArrayList<>();
            for (int i = 0; i < apps.size(); i++) {
                if (list.isItemChecked(i)) {
                    checked.add(apps.get(i).packageName);
                }
            }
            // The whole value is rewritten on every tap: with a and b checked it stores "a,b", and
            // with none checked it stores an empty string.
            ConfigManager.saveSecurePref(this, "30", String.join(",", checked));
        });
        setContentView(list);
    }
}
