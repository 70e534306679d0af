/*
 * Holds the expiry date OCR options as public fields with their defaults, plus four enums that
 * each tie a constant to a fixed integer id, with getId and valueOf(int) converting each way.
 */
package com.eltevio.settings.ocr;

/**
 * Settings of the expiry date OCR.
 */
public class ExpiryDateOcr {
    public boolean enableExpiryDate = false;
    public boolean enableTargetSeparator = true;
    public boolean enableAlphabeticMonth = false;
    public DateFormat dateFormat = DateFormat.YMD;
    public boolean enableFullDate = true;
    public boolean enableOmitDate = true;
    public boolean enableOcrCenterRead = true;
    public boolean enableDotChar = true;
    public boolean enableReverse180 = false;
    public boolean enableReverseBlackWhite = true;
    /**
     * The date limits are kept as eight-digit strings such as 20210101; nothing here checks their
     * form or that the minimum comes before the maximum.
     */
    public String limitMinDate = "20210101";
    public String limitMaxDate = "20291231";
    public OutputFormat outputFormat = OutputFormat.YMD;
    public OutputSeparatorStr outputSeparator = OutputSeparatorStr.NONE;
    public StartStr start20 = StartStr.AS_READ;
    public StartStr startMD0 = StartStr.AS_READ;

    /**
     * DateFormat numbers YMD as 0, while OutputFormat numbers it 1 because AS_READ takes 0, so an
     * id only means something together with its own enum.
     */
    public enum DateFormat {
        YMD(0),
        MDY(1),
        DMY(2);

        private final int id;

        DateFormat(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Searches values() in order and returns null for an id no constant has, such as 3; this
         * overload differs from the built-in valueOf(String), which throws on an unknown name.
         */
        public static DateFormat valueOf(int id) {
            for (DateFormat value : values()) {
                if (value.id == id) return value;
            }
            return null;
        }
    }

    public enum OutputFormat {
        AS_READ(0),
        YMD(1),
        MDY(2),
        DMY(3);

        private final int id;

        OutputFormat(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static OutputFormat valueOf(int id) {
            for (OutputFormat value : values()) {
                if (value.id == id) return value;
            }
            return null;
        }
    }

    public enum OutputSeparatorStr {
        NONE(0),
        SLASH(1),
        HYPHEN(2),
        DOT(3);

        private final int id;

        OutputSeparatorStr(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static OutputSeparatorStr valueOf(int id) {
            for (OutputSeparatorStr value : values()) {
                if (value.id == id) return value;
            }
            return null;
        }
    }

    /**
     * StartStr serves both start20 and startMD0, and its only ids are 0 and 1.
     */
    public enum StartStr {
        AS_READ(0),
        ADD(1);

        private final int id;

        StartStr(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static StartStr valueOf(int id) {
            for (StartStr value : values()) {
                if (value.id == id) return value;
            }
            return null;
        }
    }
}
