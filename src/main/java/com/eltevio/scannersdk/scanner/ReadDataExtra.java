/*
 * Holds one decoded symbol's corners, identifiers and source image. It also holds extras derived
 * from the reader's JSON: per-character boxes, match rates, a cropped and levelled symbol image,
 * and five warning flags taken from the bits of dec2dException. Everything is computed once in the
 * constructors, and the getters just return the stored references. The short constructor sets
 * empty defaults with no parsing or image work. The long constructor derives the extras only when
 * the JSON text contains ocr_region.
 */
package com.eltevio.scannersdk.scanner;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

/**
 * 読み取りデータの付加情報を保持するクラス
 */
public class ReadDataExtra {
    private int[] mSymbolAreaX;//2次元バーコードの頂点のx座標[4点]
    private int[] mSymbolAreaY;//2次元バーコードの頂点のy座標[4点]
    private int mEltevioId;//シンボルOpticonID
    private String mAimId;//シンボルAIM-ID
    private int mImageType;//２次元バーコードの種類

    private Bitmap mImageBmp;//２次元バーコード画像情報
    private ArrayList<ArrayList<Coordinate>> mSymbolAreaOneChar;//シンボルの一文字ごとの頂点

    private Bitmap mTrimImageBmp;//トリミングした２次元バーコードの画像情報
    private int[] matchRates;//一文字ごとの評価点
    private String jsonData;
    private boolean possible_misreading = false;
    private boolean possible_shortened_reading = false;
    private boolean unclear_image = false;
    private boolean halation = false;
    private boolean imbalance_text = false;
    private int decodeException = 0;


    /**
     * コンストラクタ.
     */
    public ReadDataExtra(int[] symbolAreaX, int[] symbolAreaY, int eltevioId, String aimId, int imageType, Bitmap imageBmp) {
        this.mSymbolAreaX = symbolAreaX;
        this.mSymbolAreaY = symbolAreaY;
        this.mEltevioId = eltevioId;
        this.mAimId = aimId;
        this.mImageType = imageType;
        this.mImageBmp = imageBmp;

        // Uses the same defaults as the long constructor's early return: no character boxes, a
        // null cropped image, empty match rates and all flags false.
        this.jsonData = "";
        this.mSymbolAreaOneChar = new ArrayList<>();
        this.mTrimImageBmp = null;
        this.matchRates = new int[0];
        this.possible_misreading = false;
        this.possible_shortened_reading = false;
        this.unclear_image = false;
        this.halation = false;
        this.imbalance_text = false;

    }

    /**
     * コンストラクタ.
     */
    public ReadDataExtra(int[] symbolAreaX, int[] symbolAreaY, int eltevioId, String aimId, int imageType, Bitmap imageBmp,
                         String jsonData, int dec2dException) {
        this.mSymbolAreaX = symbolAreaX;
        this.mSymbolAreaY = symbolAreaY;
        this.mEltevioId = eltevioId;
        this.mAimId = aimId;
        this.mImageType = imageType;
        this.mImageBmp = imageBmp;


        // The text is stored before any escaping, so getJsonData returns it exactly as passed in.
        this.jsonData = jsonData;

        // Check if per-character OCR data is present.
        if (jsonData.contains("ocr_region")){
            // Check if have "\" and fix it, so JsonParser does not throw error
            if(jsonData.contains("\\")){
                // Every backslash is doubled so the parser reads each one as a literal backslash
                // rather than an escape. A backslash followed by n then parses as those two
                // characters, not as a newline. Only the local parameter changes.
                jsonData = jsonData.replace("\\", "\\\\");
            }
        } else {
            // No per-character data, leave method.
            this.mSymbolAreaOneChar = new ArrayList<>();
            // The early return leaves every flag false, even when dec2dException is non-zero.
            this.mTrimImageBmp = null;
            this.matchRates = new int[0];
            this.possible_misreading = false;
            this.possible_shortened_reading = false;
            this.unclear_image = false;
            this.halation = false;
            this.imbalance_text = false;
            return;
        }

        // Parse data from string (Image Cropping)
        JsonParseData jsonParseData = new JsonParseData(jsonData);
        this.mSymbolAreaOneChar = new ArrayList<>();


        // charPoints stays empty if the JSON failed to parse or lacked a usable ocr_region.
        for (int i = 0; i < jsonParseData.charPoints.length; i++) {
            ArrayList<Coordinate> charCoordinates = new ArrayList<>();
            charCoordinates.add(new Coordinate(jsonParseData.charPoints[i][0][0], jsonParseData.charPoints[i][0][1]));
            charCoordinates.add(new Coordinate(jsonParseData.charPoints[i][1][0], jsonParseData.charPoints[i][1][1]));
            charCoordinates.add(new Coordinate(jsonParseData.charPoints[i][2][0], jsonParseData.charPoints[i][2][1]));
            charCoordinates.add(new Coordinate(jsonParseData.charPoints[i][3][0], jsonParseData.charPoints[i][3][1]));
            this.mSymbolAreaOneChar.add(charCoordinates);
        }

        if (null != imageBmp) {

            // Prepare bitmap in order to crop original image according to the recognized symbol area.
            float angle = ImageTrimmer.calcSquareAngle(symbolAreaX, symbolAreaY);
            Coordinate coordinate = ImageTrimmer.calcCenterCoordinate(symbolAreaX, symbolAreaY);
            // Canvas drawing needs a mutable bitmap, so the character boxes go onto a mutable
            // ARGB_8888 copy and the caller's imageBmp is left untouched.
            Bitmap tmpBmp = imageBmp.copy(Bitmap.Config.ARGB_8888, true);
            tmpBmp = ImageTrimmer.addDecodeAreaOneChar(tmpBmp, jsonParseData, dec2dException);
            Bitmap newImageBmp = ImageTrimmer.trimDecodeAreaRough(tmpBmp, symbolAreaX, symbolAreaY);
            newImageBmp = ImageTrimmer.rotateBitmap(newImageBmp, -angle, coordinate.getX(), coordinate.getY());
            ImageSize imageSize = ImageTrimmer.getDecodeArea(symbolAreaX, symbolAreaY);
            // The final crop is a symbol-sized area around the centre of the rotated bitmap.
            newImageBmp = ImageTrimmer.trimDecodeArea(newImageBmp, imageSize);

            // Any non-zero flag value frames the final crop with a 4 px red border running along
            // its outer edges.
            if (0 != dec2dException) {
                int[] arrayX = {0, newImageBmp.getWidth(), newImageBmp.getWidth(), 0};
                int[] arrayY = {0, 0, newImageBmp.getHeight(), newImageBmp.getHeight()};
                newImageBmp = ImageTrimmer.drawLineSquare(newImageBmp, arrayX, arrayY, 4, true);
            }

            this.mTrimImageBmp = newImageBmp;
        } else {
            mTrimImageBmp = null;
        }
        // This may be null when the JSON has no ocr_match_rate, in which case it replaces the
        // empty default.
        this.matchRates = jsonParseData.matchRates;
        int localParam = dec2dException;
        Log.d("TEST", "dec2dException:" + localParam);

        // Decompose the exception flags from the highest bit down.
        localParam -= 32;
        Log.d("-32", "dec2dException:" + localParam);
        if (0 <= localParam){imbalance_text = true;} else { localParam += 32;}

        localParam -= 16;
        Log.d("-16", "dec2dException:" + localParam);
        if (0 <= localParam){halation = true;} else { localParam += 16;}

        localParam -= 8;
        Log.d("-8", "dec2dException:" + localParam);
        if (0 <= localParam){unclear_image = true;} else { localParam += 8;}

        localParam -= 4;
        Log.d("-4", "dec2dException:" + localParam);
        if (0 <= localParam){possible_shortened_reading = true;} else { localParam += 4;}

        localParam -= 2;
        Log.d("-2", "dec2dException:" + localParam);
        if (0 <= localParam){
        Log.d("-2", "dec2dException:" + localParam);
        possible_misreading = true;} else { localParam += 2;}

        Log.d("misreading", "dec2dException:" + possible_misreading);
        Log.d("short", "dec2dException:" + possible_shortened_reading);
        Log.d("unclear", "dec2dException:" + unclear_image);
        Log.d("halation", "dec2dException:" + halation);
        Log.d("imbalance", "dec2dException:" + imbalance_text);
    }
    /**
     * 頂点のX座標を配列にして取得
     *
     * @return X座標
     */
    public int[] getSymbolAreaX() {
        // Returns the array that was passed to the constructor, not a copy.
        return mSymbolAreaX;
    }

    /**
     * 頂点のY座標を配列にして取得
     *
     * @return Y座標
     */
    public int[] getSymbolAreaY() {
        return mSymbolAreaY;
    }

    /**
     * EltevioIDの取得
     *
     * @return EltevioID
     */
    public int getEltevioId(){
            return mEltevioId;
        }

    /**
     * AimIDの取得
     *
     * @return AimID
     */
    public String getAimId(){
            return mAimId;
        }

    /**
     * シンボル領域切り抜き前のビットマップ
     *
     * @return　ビットマップ
     */
    public Bitmap getBitmapImage() {
        return mImageBmp;
    }

    /**
     * 読み取り結果のJSONデータ
     *
     * @return ＪＳＯＮデータ
     */

    public String getJsonData() {
        // Holds the unescaped text, even when the parser was fed a version with doubled
        // backslashes.
        return jsonData;
    }

    /**
     * シンボル領域の一文字ずつの頂点
     *
     * @return　頂点のリスト
     */
    public ArrayList<ArrayList<Coordinate>> getSymbolAreaOneChar() {
        return mSymbolAreaOneChar;
    }

    /**
     * シンボル領域切り抜き済みのビットマップ
     *
     * @return　ビットマップ
     */
    public Bitmap getTrimImageBmp() {
        // This is null when no image was given, when the JSON lacked ocr_region, or after the
        // short constructor.
        return mTrimImageBmp;
    }

    /**
     * 一文字ごとの評価点
     *
     * @return　評価点
     */
    public int[] getMatchRates() {
        // This is empty from the short constructor or without ocr_region, and null when ocr_region
        // was present but ocr_match_rate was not.
        return matchRates;
    }

    /**
     * 誤読の可能性があるかどうかの取得
     *
     * @return 判定（可能性あり:true, 可能性なし:false）
     */
    public boolean isPossible_misreading(){
        return possible_misreading;
    }

    /**
     * 短縮リーディングの可能性があるかどうかの取得
     *
     * @return 判定（可能性あり:true, 可能性なし:false）
     */
    public boolean isPossible_shortened_reading(){
        return possible_shortened_reading;
    }

    /**
     * ハレーションを起こしているかどうかの取得
     *
     * @return 判定（可能性あり:true, 可能性なし:false）
     */
    public boolean isHalation(){
        return halation;
    }

    /**
     * アンバランステキストかどうかの取得
     *
     * @return 判定（可能性あり:true, 可能性なし:false）
     */
    public boolean isImbalance_text(){
        return imbalance_text;
    }

    /**
     * 不明瞭画像を起こしているかどうかの取得
     *
     * @return 判定（可能性あり:true, 可能性なし:false）
     */
    public boolean isUnclear_image(){
        return unclear_image;
    }
}
