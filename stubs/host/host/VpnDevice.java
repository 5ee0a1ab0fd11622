/* Stand-in for the VPN device: under Robolectric VpnService.Builder.establish() has no device and returns
   null, and verifyApp() has no system package manager; this shadow returns a descriptor of a temporary file,
   remembers the builder, and checks apps against the app's own package manager. */
package host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class VpnDevice {
    public static volatile VpnService.Builder last;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        last = builder;
        // Reads from this plain file reach its end at once, where a real tun descriptor yields the
        // IP packets the system routes into the VPN.
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
