package io.github.alrerel.igniter.settings.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import io.github.alrerel.igniter.R;

import state.AppState;

/** Verify certificate and enable IPv6; each change is written to the config file. */
public class SettingsActivity extends AppCompatActivity {
    public Switch verifyCertSwitch;
    public Switch ipv6Switch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);
        verifyCertSwitch = new Switch(this);
        verifyCertSwitch.setText(R.string.verify_cert);
        verifyCertSwitch.setChecked(AppState.config.getVerifyCert());
        verifyCertSwitch.setOnCheckedChangeListener((view, checked) -> {
            AppState.config.setVerifyCert(checked);
            AppState.writeConfig(AppState.config, AppState.configFile());
        });
        ipv6Switch = new Switch(this);
        ipv6Switch.setText(R.string.enable_ipv6);
        ipv6Switch.setChecked(AppState.config.getEnableIpv6());
        ipv6Switch.setOnCheckedChangeListener((view, checked) -> {
            AppState.config.setEnableIpv6(checked);
            AppState.writeConfig(AppState.config, AppState.configFile());
        });
        layout.addView(verifyCertSwitch);
        layout.addView(ipv6Switch);
        setContentView(layout);
    }
}
