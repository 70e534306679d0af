/*
 * Settings exchanged with the scanner service. The parcel carries a single boolean, the decode
 * image flag, and writeToParcel and createFromParcel must keep writing and reading the same fields
 * in the same order. A ScannerSettings rebuilt by CREATOR starts as a new object, so its OCR
 * fields stay at their defaults until they are filled from elsewhere.
 */
package com.eltevio.settings;

import android.os.Parcel;
import android.os.Parcelable;

import com.eltevio.settings.ocr.Ocr;

/**
 * The scanner service's settings. The OCR fields travel beside the parcel as "ocr.*" extras, so
 * the parcel carries the rest.
 */
public class ScannerSettings implements Parcelable, Cloneable {
    public Ocr ocr = new Ocr();
    public SoftwareScanner softwareScanner = new SoftwareScanner();

    public static class SoftwareScanner {
        public H35 h35 = new H35();
    }

    public static class H35 {
        public boolean decodeImageIsEnable = false;
    }

    @Override
    public ScannerSettings clone() throws CloneNotSupportedException {
        // super.clone() is shallow: the clone shares ocr and softwareScanner with the original, so
        // a nested field changed through either shows in both.
        return (ScannerSettings) super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBoolean(softwareScanner.h35.decodeImageIsEnable);
    }

    public static final Creator<ScannerSettings> CREATOR = new Creator<ScannerSettings>() {
        @Override
        public ScannerSettings createFromParcel(Parcel in) {
            ScannerSettings settings = new ScannerSettings();
            settings.softwareScanner.h35.decodeImageIsEnable = in.readBoolean();
            return settings;
        }

        @Override
        public ScannerSettings[] newArray(int size) {
            return new ScannerSettings[size];
        }
    };
}
