/*
 * Robolectric tests of MainActivity's options menu and the screens it opens, each run on a loaded
 * activity. Menu items are clicked by raw integer resource ids, so these must match the ids
 * generated for the build. Each test follows a choice to its effect: the screen that starts, the
 * saved profile file, the exempt-app list reaching the VPN builder, the IPv6 setting in the config
 * file, and the clash setting kept by a content provider.
 */
package io.github.alrerel.igniter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.ListView;

import app.config.ConfigManager;

import host.Host;
import host.VpnDevice;

import io.github.alrerel.igniter.exempt.activity.ExemptAppActivity;
import io.github.alrerel.igniter.settings.activity.SettingsActivity;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import state.AppState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnDevice.class)
public class MenuTest {
    private Host host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        activity = host.launchLoaded();
    }

    @Test
    public void menuOpensItsScreens() {
        assertTrue(shadowOf(activity).clickMenuItem(2131296321));
        // The exempt-app screen is started for a result; the two screens below are started
        // plainly.
        assertEquals(ExemptAppActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        Class<?>[] screens = {AboutActivity.class, SettingsActivity.class};
        int[] items = {2131296307, 2131296337};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void saveProfileWritesTheFileOnlyForAValidConfig() {
        // The file name comes from the template filled with the node address, giving
        // dataDir/profile-127.0.0.1.json.
        File profile = new File(String.format(AppState.getTemplate(), "127.0.0.1"));
        shadowOf(activity).clickMenuItem(2131296332);
        // Before any endpoint is applied, the running config is refused and nothing is saved.
        assertEquals(activity.getString(R.string.invalid_config), ShadowToast.getTextOfLatestToast());
        // Endpoint 1 is the de node, as the saved password pass-de confirms below.
        MainActivity.applyEndpoint(activity, activity.remoteConfig.endpoints.get(1));
        Host.idle();
        // Applying an endpoint on its own writes no profile.
        assertFalse(profile.exists());
        shadowOf(activity).clickMenuItem(2131296332);
        // Saving finishes asynchronously, so the test waits for the profile_saved toast.
        Host.waitFor(() -> activity.getString(R.string.profile_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("pass-de", AppState.readConfig(profile.getPath()).getPassword());
    }

    @Test
    public void exemptAppIsKeptOutOfTheNextVpnStart() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(activity.getPackageManager()).installPackage(other);
        ListView list = Robolectric.buildActivity(ExemptAppActivity.class).setup().get().list;
        int position = 0;
        // Each row's text ends with a newline and the package name; the loop stops at the row for
        // the installed package.
        while (!list.getItemAtPosition(position).toString().endsWith("\ncom.example.other")) {
            position++;
        }
        list.performItemClick(null, position, 0);
        // A tap stores the package under pref "30", and a freshly built screen shows the same row
        // checked again.
        assertEquals("com.example.other", ConfigManager.getStringPref(activity, "30"));
        assertTrue(Robolectric.buildActivity(ExemptAppActivity.class).setup().get().list.isItemChecked(position));
        MainActivity.applyEndpoint(activity, activity.remoteConfig.endpoints.get(1));
        // Starting the service with an empty intent builds the VPN; the builder's disallowed list
        // is then read by reflection from VpnDevice.last.
        host.service.withIntent(new Intent()).startCommand(0, 1);
        List<String> disallowed = ReflectionHelpers.getField(ReflectionHelpers.getField(VpnDevice.last, "mConfig"), "disallowedApplications");
        assertEquals(List.of("com.example.other"), disallowed);
    }

    @Test
    public void settingsSwitchWritesTheConfigFile() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(settings.ipv6Switch.isChecked());
        settings.ipv6Switch.performClick();
        assertTrue(AppState.readConfig(AppState.configFile()).getEnableIpv6());
    }

    @Test
    public void clashTextFlipsAndTheProviderKeepsIt() {
        assertEquals(activity.getString(R.string.none), activity.clashToggleView.getText().toString());
        activity.clashToggleView.performClick();
        assertEquals(activity.getString(R.string.enable_clash), activity.clashToggleView.getText().toString());
        Uri uri = Uri.parse("content://rocket.service.super/preferences");
        // The value is read with a default of true, so getting false shows the provider holds a
        // stored value.
        assertFalse(PreferencesClient.getBoolean(activity.getContentResolver(), uri, "enable_clash", true));
        MainActivity next = host.launchLoaded();
        assertEquals(activity.getString(R.string.enable_clash), next.clashToggleView.getText().toString());
    }
}
