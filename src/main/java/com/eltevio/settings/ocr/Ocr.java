/*
 * OCR options: whether the alert window shows, its alert level and the expiry date settings, each
 * with a default.
 */
package com.eltevio.settings.ocr;

/**
 * OCR settings.
 */
public class Ocr {
    public boolean enableAlertWindow = true;
    public OCRAlertLevel ocrAlertLevel = OCRAlertLevel.MIDDLE;
    public ExpiryDateOcr expiryDateOcr = new ExpiryDateOcr();

    public enum OCRAlertLevel {
        LOW(0),
        MIDDLE(1),
        HIGH(2);

        private final int id;

        OCRAlertLevel(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Returns null for an id outside 0 to 2, so a bad stored value becomes a null level.
         */
        public static OCRAlertLevel valueOf(int id) {
            for (OCRAlertLevel value : values()) {
                if (value.id == id) return value;
            }
            return null;
        }
    }
}
