/*
 * Callbacks the SDK makes on connect and disconnect, decode start and stop, timeouts, each read
 * and each delivered image.
 */
package com.eltevio.scannersdk.scanner;

import android.graphics.Bitmap;

/**
 * Receives the scanner's events.
 */
public interface BarcodeEventListener {
    void onConnect();

    void onDisconnect();

    void onDecodeStart();

    void onDecodeStop();

    void onReadData(ReadData readData);

    void onTimeout();

    void onImageData(Bitmap bitmap, byte[] data, int format);
}
