/* The start: launches the app under Robolectric as Android would and prints what the screen shows.
   Run with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false (not part of the test run). */
package host;

import io.github.alrerel.igniter.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnDevice.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        MainActivity activity = host.launch(false, null);
        System.out.println(Host.screen(activity));
    }
}
