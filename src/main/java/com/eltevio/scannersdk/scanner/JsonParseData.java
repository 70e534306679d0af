/*
 * Parses the reader's result JSON into public fields in a single pass inside the constructor. It
 * fills the read and output strings, the per-character corner quads and the per-character match
 * rates. When date data is present, it also fills the display order and actual order and replaces
 * outputData. A missing optional key leaves its field at its default. A missing read_data or
 * output_data, or any malformed value, stops parsing at that point.
 */
package com.eltevio.scannersdk.scanner;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 読み取り結果のJSONを解析するクラス.
 */
public class JsonParseData {
    /**
     * A JSONException leaves later fields unset: charPoints may stay empty, matchRates null and
     * outputData unparsed.
     */
    public JsonParseData(String jsonData) {
        // If jsonData itself fails to parse, orderDatesArray stays null and differentOrder keeps
        // its default of false.
        try {
            JSONObject mainJsonObject = new JSONObject(jsonData);
            differentOrder = false ;
            orderDatesArray = new ArrayList<>();

            // Get the read data.
            readData = mainJsonObject.getString("read_data");
            outputData = mainJsonObject.getString("output_data");

            Log.d("TEST", outputData);

            // opt returns null only for an absent key. A JSON null value passes this test, and
            // getJSONArray then throws, which ends parsing.
            if (mainJsonObject.opt("ocr_region") != null) {
                //「ocr_region」を解析する.
                JSONArray ocrJsonArray = mainJsonObject.getJSONArray("ocr_region");
                // ocr_region is a flat list of [x, y] pairs, four per character in corner order.
                // Using i / 4 and i % 4, eight pairs fill charPoints[0] and charPoints[1].
                charPoints = new int[(ocrJsonArray.length() / 4)][4][2];
                for (int i = 0; i < ocrJsonArray.length(); i++) {
                    JSONArray jsonArray = ocrJsonArray.getJSONArray(i);
                    charPoints[i / 4][i % 4][0] = jsonArray.getInt(0);
                    charPoints[i / 4][i % 4][1] = jsonArray.getInt(1);
                }
            }

            if (mainJsonObject.opt("ocr_match_rate") != null) {
                //「ocr_match_rate」を解析する.
                JSONArray ocrMatchRateJsonArray = mainJsonObject.getJSONArray("ocr_match_rate");
                matchRates = new int[ocrMatchRateJsonArray.length()];
                for (int i = 0; i < ocrMatchRateJsonArray.length(); i++) {
                    matchRates[i] = ocrMatchRateJsonArray.getInt(i);
                }
            }

            // Date handling only runs when both keys are present.
            if(mainJsonObject.opt("date_order") != null && mainJsonObject.opt("output_date_data") != null){
                JSONArray dateOrderJsonArray = mainJsonObject.getJSONArray("date_order");
                String[] arrayDateOrder = new String[dateOrderJsonArray.length()];
                for (int i = 0; i < dateOrderJsonArray.length(); i++) {
                    arrayDateOrder[i] = dateOrderJsonArray.getString(i);
                }

                JSONArray outputDateDataJsonArray = mainJsonObject.getJSONArray("output_date_data");
                String[] arrayOutputDateData = new String[outputDateDataJsonArray.length()];
                for (int i = 0; i < outputDateDataJsonArray.length(); i++) {
                    arrayOutputDateData[i] = outputDateDataJsonArray.getString(i);
                }

                // differentOrder becomes true when any later output_date_data entry differs from
                // the first. For example, [a, a, b] gives true, while [a] and [a, a] leave it
                // false.
                if (2 <= arrayOutputDateData.length){
                    for (int i = 1; i < arrayOutputDateData.length; i++){
                        if (!arrayOutputDateData[0].equals(arrayOutputDateData[i])){
                            differentOrder = true ;
                            break;
                        }
                    }
                }
                // orderDatesArray ends up holding exactly two arrays: date_order at index 0 and
                // output_date_data at index 1.
                orderDatesArray.add(arrayDateOrder);
                orderDatesArray.add(arrayOutputDateData);
                // The first actual-order entry replaces the output_data string read earlier.
                outputData = arrayOutputDateData[0];

                Log.d("TEST_OCR", outputData);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String readData;                            ///< 読み取り文字列
    public String outputData;                          ///< 出力文字列(そのまま出力する向け)
    public int[][][] charPoints = new int[0][4][2];     ///< １文字の領域座標
    public int[] matchRates;            ///< マッチ率
    public boolean differentOrder;   ///< 表示順の順序データと実際の順序が異なる場合 : true
    public ArrayList<String[]> orderDatesArray; ///< 一段目が表示順の順序、二段目が実際の順序
}
