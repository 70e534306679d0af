/*
 * Callbacks by which replies from the scanner service reach the SDK: the service having started,
 * its full settings, a picture, and a read's extra data.
 */
package com.eltevio.scannersdk.scanner.softwarescanner;

import android.graphics.Bitmap;

import com.eltevio.scannersdk.scanner.ReadDataExtra;
import com.eltevio.settings.ScannerSettings;

/**
 * Callbacks from ScannerServiceReceiver to the SDK.
 */
public interface IEltevioScannerService {
    void onStartedService();

    void onGetAllSettings(ScannerSettings settings);

    void onGetImageData(Bitmap bitmap);

    void onGetReadDataExtra(ReadDataExtra readDataExtra);
}
