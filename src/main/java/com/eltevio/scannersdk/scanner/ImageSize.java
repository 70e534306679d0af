/*
 * Immutable width and height pair, stored as given with no check for zero or negative values.
 */
package com.eltevio.scannersdk.scanner;

/**
 * 画像の幅と高さ
 */
public class ImageSize {
    private int width;
    private int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
