/*
 * Static image helpers that draw outline boxes onto a bitmap and cut a tilted symbol out of a
 * larger image. The quad helpers take two parallel four-element arrays, where indices 0 to 3 walk
 * the corners A, B, C, D around the shape. ReadDataExtra chains the trimming helpers in a fixed
 * order. It takes the angle and centre from the corners, crops roughly around the corners, rotates
 * by the negated angle, and then crops again to the size from getDecodeArea. The drawing helpers
 * write into the bitmap they are given, so that bitmap must be mutable.
 */
package com.eltevio.scannersdk.scanner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

public class ImageTrimmer {

    /**
     * 読み取り領域を試し枠で画像に書き込む.(あっている文字は緑枠。明らかにエラーの文字は赤枠）
     *
     * @param image    入力ビットマップ
     * @param arrayX   頂点のx座標
     * @param arrayY   頂点のy座標
     * @param penWidth 線幅
     * @param errorFlg エラーフラグ
     * @return 線を描いた画像
     */
    static Bitmap drawLineSquare(Bitmap image, int[] arrayX, int[] arrayY, int penWidth, boolean errorFlg) {
        final String TAG = "ScannerSdk.ImageTrimmer";

        // The Canvas draws straight into image, so the caller's bitmap itself changes and is also
        // returned. An immutable bitmap makes the Canvas constructor throw.
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(penWidth);
        paint.setColor(Color.GREEN);
        if (errorFlg) {
            paint.setColor(Color.RED);
        }

        Log.d(TAG, "draw:(" + arrayX[0] + "," + arrayY[0] + ")(" + arrayX[1] + "," + arrayY[1] + ")");

        // Four segments, A to B to C to D and back to A, close the outline, so both arrays need at
        // least four entries.
        canvas.drawLine(arrayX[0], arrayY[0], arrayX[1], arrayY[1], paint);
        canvas.drawLine(arrayX[1], arrayY[1], arrayX[2], arrayY[2], paint);
        canvas.drawLine(arrayX[2], arrayY[2], arrayX[3], arrayY[3], paint);
        canvas.drawLine(arrayX[3], arrayY[3], arrayX[0], arrayY[0], paint);

        return image;
    }

    /**
     * 読み取り領域を試し枠で画像に書き込む.(あっている文字は緑枠。明らかにエラーの文字は赤枠）
     *
     * @param inputImage     入力ビットマップ
     * @param jsonParseData  解析済みの文字領域データ
     * @param dec2dException デコード例外フラグ
     * @return 線を描いた画像
     */
    static Bitmap addDecodeAreaOneChar(Bitmap inputImage, JsonParseData jsonParseData, int dec2dException) {
        final String TAG = "ScannerSdk.ImageTrimmer";

        // Each character gets one quad, with charPoints[i][j] holding corner j as {x, y}. A box is
        // red only when dec2dException is non-zero and that character's match rate is under 46341.
        // Thanks to the short-circuit, matchRates is read only when dec2dException is non-zero,
        // and then it needs an entry for every character.
        for (int i = 0; i < jsonParseData.charPoints.length; i++) {
            int[] arrayX = new int[4];
            int[] arrayY = new int[4];

            for (int j = 0; j < 4; j++) {
                arrayX[j] = jsonParseData.charPoints[i][j][0];
                arrayY[j] = jsonParseData.charPoints[i][j][1];
            }

            Log.d(TAG, "(" + arrayX[0] + "," + arrayY[0] + ")" + "(" + arrayX[1] + "," + arrayY[1] + ")" +
                    "(" + arrayX[3] + "," + arrayY[3] + ")" + "(" + arrayX[2] + "," + arrayY[2] + ")");

            boolean errorFlg = false;
            if ((0 != dec2dException) && jsonParseData.matchRates[i] < 46341) errorFlg = true;
            inputImage = drawLineSquare(inputImage, arrayX, arrayY, 1, errorFlg);
        }

        return inputImage;
    }

    /**
     * 試し枠からオリジナルのデコード可能エリアの算出
     *
     * @param arrayX 読み取り結果枠x座標
     * @param arrayY 読み取り結果枠y座標
     * @return 枠の幅と高さ
     */
    static ImageSize getDecodeArea(int[] arrayX, int[] arrayY) {
        //長さAB
        double ab = Math.sqrt((arrayX[1] - arrayX[0]) * (arrayX[1] - arrayX[0]) + (arrayY[1] - arrayY[0]) * (arrayY[1] - arrayY[0]));
        //長さCD
        double cd = Math.sqrt((arrayX[2] - arrayX[3]) * (arrayX[2] - arrayX[3]) + (arrayY[2] - arrayY[3]) * (arrayY[2] - arrayY[3]));
        //長さAD
        double ad = Math.sqrt((arrayX[3] - arrayX[0]) * (arrayX[3] - arrayX[0]) + (arrayY[3] - arrayY[0]) * (arrayY[3] - arrayY[0]));
        //長さBC
        double bc = Math.sqrt((arrayX[2] - arrayX[1]) * (arrayX[2] - arrayX[1]) + (arrayY[2] - arrayY[1]) * (arrayY[2] - arrayY[1]));

        // Width averages the top and bottom edges, and height averages the left and right edges.
        // The sum is truncated before the integer halving: ab 100.6 plus cd 99.2 gives 199.8,
        // which truncates to 199 and halves to 99.
        int targetWidth = (int) (ab + cd) / 2;
        int targetHeight = (int) (ad + bc) / 2;
        return new ImageSize(targetWidth, targetHeight);
    }

    /**
     * ビットマップを回転させる
     *
     * @param inputBitmap ビットマップ
     * @param angle       角度
     * @return 回転後のビットマップ
     */
    static Bitmap rotateBitmap(Bitmap inputBitmap, float angle, int x, int y) {
        // Rotates the whole bitmap about (x, y) with filtering. createBitmap returns a new bitmap
        // sized to hold the rotated content, so for angles off multiples of 90 degrees the result
        // is larger than the input.
        Matrix mat = new Matrix();
        //中心X,Y
        mat.setRotate(angle, x, y);
        return Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), mat, true);
    }

    /**
     * ２次元バーコードの中心点の算出
     *
     * @param arrayX 試し枠点ｘ座標
     * @param arrayY 試し枠点y座標
     * @return 座標
     */
    static Coordinate calcCenterCoordinate(int[] arrayX, int[] arrayY) {
        // Takes the midpoints of the diagonals A–C and B–D and averages them, truncating at each
        // step. For example, A(0,0) and C(10,10) give (5,5), B(10,0) and D(1,10) give (5,5), so
        // the centre is (5,5).
        Coordinate center1 = new Coordinate((arrayX[0] + arrayX[2]) / 2, (arrayY[0] + arrayY[2]) / 2);
        Coordinate center2 = new Coordinate((arrayX[1] + arrayX[3]) / 2, (arrayY[1] + arrayY[3]) / 2);
        return new Coordinate((center1.getX() + center2.getX()) / 2, (center1.getY() + center2.getY()) / 2);
    }

    /**
     * ２次元バーコードの傾き角度の算出
     *
     * @param arrayX 試し枠点ｘ座標
     * @param arrayY 試し枠点y座標
     * @return 角度
     */
    static float calcSquareAngle(int[] arrayX, int[] arrayY) {
        //A-B角度
        double abAngle = Math.atan2(arrayY[1] - arrayY[0], arrayX[1] - arrayX[0]);
        //D-C逆順
        double dcAngle = Math.atan2(arrayY[2] - arrayY[3], arrayX[2] - arrayX[3]);

        // Averaging the top and bottom edge angles smooths perspective skew. Half of their
        // difference, wrapped to ±180°, is added to A-B, so 179° and -179° average to 180°.
        double targetRadian = abAngle + Math.atan2(Math.sin(dcAngle - abAngle), Math.cos(dcAngle - abAngle)) / 2;
        // Converts to degrees measured in image coordinates, where y grows downward. A top edge
        // from (0,0) to (10,10) gives 45, and rotating by -45 levels it.
        return (float) (targetRadian * 180 / Math.PI);
    }

    /**
     * 上下左右40ピクセルは余白にして大雑把にコードの箇所をトリミング.
     *
     * @param inputBitmap 入力ビットマップ
     * @param arrayX      試し枠点x座標
     * @param arrayY      試し格点y座標
     * @return トリミング後のビットマップ
     */
    static Bitmap trimDecodeAreaRough(Bitmap inputBitmap, int[] arrayX, int[] arrayY) {
        int marginPx = 40;
        // Builds the bounding box of the four corners. Starts begin at the bitmap size and ends at
        // 0, so the corners always replace them.
        int startX = inputBitmap.getWidth();
        int startY = inputBitmap.getHeight();
        int endX = 0;
        int endY = 0;
        for (int i = 0; i < 4; i++) {
            if (arrayX[i] < startX) {
                startX = arrayX[i];
            }

            if (arrayY[i] < startY) {
                startY = arrayY[i];
            }
            if (arrayX[i] > endX) {
                endX = arrayX[i];
            }
            if (arrayY[i] > endY) {
                endY = arrayY[i];
            }
        }

        // Each margin shrinks to what fits on both sides, so the symbol stays centred in the crop.
        int marginX = Math.max(0, Math.min(marginPx, Math.min(startX, inputBitmap.getWidth() - endX)));
        int marginY = Math.max(0, Math.min(marginPx, Math.min(startY, inputBitmap.getHeight() - endY)));
        // Example: for a width of 1000 and corners spanning x 20 to 900, marginX = min(40, 20,
        // 100) = 20, so the crop runs from x 0 to 920.
        startX = startX - marginX;
        startY = startY - marginY;
        // These clamps only take effect for corners lying outside the bitmap, where the margin is
        // 0 but the bound itself is past the edge.
        if (startX < 0) startX = 0;
        if (startY < 0) startY = 0;

        endX = endX + marginX;
        endY = endY + marginY;
        if (endX > inputBitmap.getWidth()) endX = inputBitmap.getWidth();
        if (endY > inputBitmap.getHeight()) endY = inputBitmap.getHeight();

        // createBitmap throws if the width or height comes out as 0, for example when all four
        // corners share one x.
        return Bitmap.createBitmap(inputBitmap, startX, startY, endX - startX, endY - startY);
    }

    /**
     * シンボルのオリジナルの領域幅と高さを元にトリミング
     *
     * @param inputBitmap 入力ビットマップ
     * @param imageSize   画像の大きさ
     * @return トリミング後のビットマップ
     */
    static Bitmap trimDecodeArea(Bitmap inputBitmap, ImageSize imageSize) {
        int marginPx = 20;
        // Makes a centred crop of the symbol width plus 20 px on each side and the symbol height
        // plus 10 px above and below. For example, a 400x300 bitmap with a 200x100 symbol gives a
        // start of (80, 90) and a 240x120 crop.
        int startX = inputBitmap.getWidth() / 2 - (imageSize.getWidth() / 2) - marginPx;
        int startY = inputBitmap.getHeight() / 2 - (imageSize.getHeight() / 2) - (marginPx / 2);
        if (startX < 0) startX = 0;
        if (startY < 0) startY = 0;
        int width = (imageSize.getWidth() + (marginPx * 2));
        int height = imageSize.getHeight() + (marginPx);

        // Right and bottom overhangs are cut back to the bitmap. The left and top clamps move the
        // start without shrinking the width or height.
        if (startX + width > inputBitmap.getWidth()) width = inputBitmap.getWidth() - startX;
        if (startY + height > inputBitmap.getHeight()) height = inputBitmap.getHeight() - startY;

        return Bitmap.createBitmap(inputBitmap, startX, startY, width, height);
    }
}
