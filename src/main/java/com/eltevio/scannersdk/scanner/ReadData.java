/*
 * One read as passed to onReadData: decoded text, one-byte symbol ID and raw bytes; the array is
 * kept, not copied.
 */
package com.eltevio.scannersdk.scanner;

/**
 * 読み取りデータを保持するクラス
 */
public class ReadData {
    private String mText;//読み取り文字列
    private byte mEltevioId;//シンボルEltevioID
    private byte[] mRawData;//読み取り生データ

    public ReadData(String text, byte eltevioId, byte[] rawData) {
        this.mText = text;
        this.mEltevioId = eltevioId;
        this.mRawData = rawData;
    }

    public String getText() {
        return mText;
    }

    public byte getEltevioId() {
        return mEltevioId;
    }

    public byte[] getRawData() {
        return mRawData;
    }
}
