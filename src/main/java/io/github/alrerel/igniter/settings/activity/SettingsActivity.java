/*
 * Builds two switches in code, seeded from the shared AppState config. Each toggle updates that
 * config object and then rewrites the whole config file, which ProxyService reads on its next
 * start command.
 */
package io.github.alrerel.igniter.settings.activity;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import io.github.alrerel.igniter.R;

import java.util.function.Consumer;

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
        verifyCertSwitch = addSwitch(layout, R.string.verify_cert, AppState.config.getVerifyCert(), checked -> AppState.config.setVerifyCert(checked));
        ipv6Switch = addSwitch(layout, R.string.enable_ipv6, AppState.config.getEnableIpv6(), checked -> AppState.config.setEnableIpv6(checked));
        setContentView(layout);
    }

    /**
     * setChecked runs before the listener is attached, so setting the initial state triggers no
     * write. On each later change the in-memory setter runs first, then the file is written from
     * that updated object.
     */
    private Switch addSwitch(LinearLayout layout, int text, boolean checked, Consumer<Boolean> setter) {
        Switch view = new Switch(this);
        view.setText(text);
        view.setChecked(checked);
        view.setOnCheckedChangeListener((button, isChecked) -> {
            setter.accept(isChecked);
            AppState.writeConfig(AppState.config, AppState.configFile());
        });
        layout.addView(view);
        return view;
    }
}
