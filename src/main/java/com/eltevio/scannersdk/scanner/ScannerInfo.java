package com.eltevio.scannersdk.scanner;

/**
 * Information about the scanner, handed in by the app to getInstance and returned by
 * getScannerInfo.
 */
public class ScannerInfo {
}
