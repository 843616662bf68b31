/*
 * Checks that the app's manifest both declares and requests each C2D_MESSAGE permission named by
 * the six listed Manifest classes, so those constants agree with the package's manifest.
 */
package sg.gumi.alchemistww;

import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestPermissionTest {
    @Test
    public void everyManifestClassNamesThePermissionTheAppDeclaresAndUses() throws Exception {
        // GET_PERMISSIONS fills both the declared permissions and requestedPermissions in the
        // package info.
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("sg.gumi.alchemistww", PackageManager.GET_PERMISSIONS);
        List<String> declared = new ArrayList<>();
        for (PermissionInfo permission : info.permissions) {
            declared.add(permission.name);
        }
        List<String> requested = Arrays.asList(info.requestedPermissions);
        for (String name : new String[] {com.peltabex.android.Manifest.permission.C2D_MESSAGE,
                com.peltabex.android.marketing.Manifest.permission.C2D_MESSAGE,
                com.peltabex.android.unitybinding.Manifest.permission.C2D_MESSAGE,
                com.peltabex.mediation.common.Manifest.permission.C2D_MESSAGE,
                com.peltabex.unityplugin.Manifest.permission.C2D_MESSAGE,
                rx.android.Manifest.permission.C2D_MESSAGE}) {
            // The permission name is the failure message, so a failure shows which permission is
            // missing.
            assertTrue(name, declared.contains(name) && requested.contains(name));
        }
    }
}
