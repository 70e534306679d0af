/*
 * The host's part that Android does on a device, done in Robolectric: installs the scanner service
 * package, makes unbindService behave as Android's, registers the media stand-in, starts the
 * scanner service stand-in and routes the SDK's bind intent to it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.provider.MediaStore;

import com.eltevio.scannerservice.ScannerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

public class ScannerHost {
    public static final String SERVICE_PACKAGE = "com.eltevio.scannerservice";
    public static final String SERVICE_VERSION = "1.3.1_2023.05.31";

    /** Installs and starts the scanner service; called again, it starts a new one, as after a crash. */
    public static ScannerService startScannerService() {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = SERVICE_PACKAGE;
        packageInfo.versionName = SERVICE_VERSION;
        shadowOf(application.getPackageManager()).installPackage(packageInfo);

        ShadowApplication shadowApplication = shadowOf(application);
        // Android never calls onServiceDisconnected on unbindService, but Robolectric does by
        // default, so this turns that off.
        shadowApplication.setUnbindServiceCallsOnServiceDisconnected(false);

        ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(MediaImagesProvider.class).create(providerInfo);

        // The bind intent is routed before onCreate announces SERVICE_STARTED, which the SDK binds on.
        ServiceController<ScannerService> controller = Robolectric.buildService(ScannerService.class);
        Intent bind = new Intent(SERVICE_PACKAGE + ".ACTION_BIND").setPackage(SERVICE_PACKAGE);
        shadowApplication.setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(SERVICE_PACKAGE, ScannerService.class.getName()), controller.get().onBind(bind));
        return controller.create().get();
    }
}
