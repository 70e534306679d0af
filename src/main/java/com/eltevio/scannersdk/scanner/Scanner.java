/*
 * Contract an app drives a scanner through: init and deinit open and close the connection,
 * listeners receive the events, scans and pictures start on demand, and settings are read,
 * written, reset or kept in a file.
 */
package com.eltevio.scannersdk.scanner;

import com.eltevio.settings.ScannerSettings;

/**
 * A scanner that an app drives.
 */
public interface Scanner {
    ScannerInfo getScannerInfo();

    boolean isConnected();

    boolean startScan();

    boolean stopScan();

    boolean takePicture(int imageType);

    boolean init();

    boolean deinit();

    boolean addBarcodeEventListener(BarcodeEventListener barcodeEventListener);

    boolean removeBarcodeEventListener();

    ScannerSettings getSettings();

    boolean setSettings(ScannerSettings scannerSettings);

    boolean setDefaultSettings();

    boolean sendCommand(String universalCommand);

    ReadDataExtra getReadDataExtra();

    boolean saveFileSettings(String filePath, ScannerSettings scannerSettings);

    ScannerSettings readFileSettings(String filePath);
}
