/*
 * Drives the SDK from an app's side inside a Robolectric test. The host starts the scanner
 * service, and the app takes the SDK singleton and registers a listener. It then connects, turns
 * on decode images, scans one symbol, takes a picture and disconnects. Every call that talks to
 * the service is followed by idle(), because the service's answers reach the SDK as main-looper
 * messages, and no listener method runs until the looper is drained. The symbol set on service
 * before startScan is what the service hands back as the read.
 */
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.eltevio.scannersdk.scanner.BarcodeEventListener;
import com.eltevio.scannersdk.scanner.ReadData;
import com.eltevio.scannersdk.scanner.ReadDataExtra;
import com.eltevio.scannersdk.scanner.ScannerInfo;
import com.eltevio.scannersdk.scanner.softwarescanner.SoftwareScanner_H35;
import com.eltevio.scannerservice.ScannerService;
import com.eltevio.settings.ScannerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import host.ScannerHost;

/**
 * What an app does with the SDK, against the scanner service stand-in:
 * mvn test -Dtest=ScanExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

    @Test
    public void scan() {
        // The host's part: the scanner service app is installed and running.
        ScannerService service = ScannerHost.startScannerService();

        SoftwareScanner_H35 scanner = SoftwareScanner_H35.getInstance(RuntimeEnvironment.getApplication(), new ScannerInfo());
        scanner.addBarcodeEventListener(new BarcodeEventListener() {
            public void onConnect() { System.out.println("onConnect"); }
            public void onDisconnect() { System.out.println("onDisconnect"); }
            public void onDecodeStart() { System.out.println("onDecodeStart"); }
            public void onDecodeStop() { System.out.println("onDecodeStop"); }
            public void onTimeout() { System.out.println("onTimeout"); }
            public void onReadData(ReadData readData) {
                System.out.println("onReadData: " + readData.getText() + ", EltevioId " + readData.getEltevioId());
                // The extra data is fetched from the scanner inside the callback, so it belongs to
                // the read just delivered; its image may be null, which is printed as none.
                ReadDataExtra extra = scanner.getReadDataExtra();
                Bitmap image = extra.getBitmapImage();
                System.out.println("  AIM id " + extra.getAimId() + ", corners x " + Arrays.toString(extra.getSymbolAreaX())
                        + " y " + Arrays.toString(extra.getSymbolAreaY())
                        + ", decode image " + (image == null ? "none" : image.getWidth() + "x" + image.getHeight()));
            }
            public void onImageData(Bitmap bitmap, byte[] data, int format) {
                System.out.println("onImageData: " + (bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight()) + ", format " + format);
            }
        });
        scanner.init();
        idle();
        // Printed only after idle(), because init just starts the connection; before the looper
        // runs, isConnected is still false.
        System.out.println("connected: " + scanner.isConnected() + ", scanner service " + SoftwareScanner_H35.getVerScannerService());

        ScannerSettings settings = scanner.getSettings();
        settings.softwareScanner.h35.decodeImageIsEnable = true;
        // Read, edit and write back is how one field is changed; the change reaches the service
        // when idle() runs.
        scanner.setSettings(settings);
        idle();

        // A QR code in front of the camera.
        ScannerService.Symbol symbol = new ScannerService.Symbol();
        symbol.text = "ELTEVIO-0001";
        symbol.eltevioId = 0x51;
        symbol.aimId = "]Q1".getBytes();
        // The four corners, clockwise from top-left, outline a 200-pixel square from 100 to 300 on
        // both axes.
        symbol.areaX = new int[]{100, 300, 300, 100};
        symbol.areaY = new int[]{100, 100, 300, 300};
        symbol.image = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        symbol.image.eraseColor(Color.WHITE);
        service.symbol = symbol;
        scanner.startScan();
        idle();

        // The picture comes back through onImageData rather than onReadData.
        scanner.takePicture(1);
        idle();

        scanner.deinit();
        idle();
        System.out.println("connected: " + scanner.isConnected());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
