/*
 * Immutable x and y pair, used for one corner point of a character's area.
 */
package com.eltevio.scannersdk.scanner;

/**
 * 画像上の座標
 */
public class Coordinate {
    private int x;
    private int y;

    public Coordinate(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
