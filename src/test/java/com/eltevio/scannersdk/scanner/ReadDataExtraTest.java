/*
 * Checks what ReadDataExtra derives from one read: a symbol outline, ids, a decode image, the OCR
 * result as JSON and a bitmask of flags. From these it builds per-character corners, match rates,
 * five flags and a straightened crop of the symbol. It also checks what JsonParseData makes of the
 * date fields. AREA_X and AREA_Y, computed once in the static block, and decodeImage describe the
 * same turned rectangle, one as numbers and one as pixels, so the crop's size and colours can be
 * checked against known geometry.
 */
package com.eltevio.scannersdk.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadDataExtraTest {

    /** A 120x60 grey symbol centred at (200,150), turned by 15 degrees, on a black 400x300 image. */
    private static final int[] AREA_X = new int[4];
    private static final int[] AREA_Y = new int[4];

    static {
        // Each corner offset is turned by 15 degrees and moved to (200,150). For (-60,-30), x =
        // 200 - 57.96 + 7.76 = 149.8, rounded to 150, and y = 150 - 15.53 - 28.98 = 105.5, rounded
        // to 105. The four corners come out as x {150, 266, 250, 134} and y {105, 137, 195, 163}.
        double angle = Math.toRadians(15);
        int[][] corners = {{-60, -30}, {60, -30}, {60, 30}, {-60, 30}};
        for (int i = 0; i < 4; i++) {
            AREA_X[i] = (int) Math.round(200 + corners[i][0] * Math.cos(angle) - corners[i][1] * Math.sin(angle));
            AREA_Y[i] = (int) Math.round(150 + corners[i][0] * Math.sin(angle) + corners[i][1] * Math.cos(angle));
        }
    }

    private static Bitmap decodeImage() {
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        Canvas canvas = new Canvas(image);
        // The canvas turns about the same centre by the same angle before drawing, so the unturned
        // rectangle 140..260 by 120..180 lands on the corners in AREA_X and AREA_Y.
        canvas.rotate(15, 200, 150);
        Paint paint = new Paint();
        paint.setColor(Color.GRAY);
        canvas.drawRect(140, 120, 260, 180, paint);
        return image;
    }

    @Test
    public void ocrReadBuildsCornersRatesFlagsAndStraightenedImage() {
        // Two characters, each four points; the second one's rate is below the error threshold.
        String json = "{\"read_data\":\"AB\",\"output_data\":\"AB\","
                + "\"ocr_region\":[[150,130],[190,130],[190,170],[150,170],[210,130],[250,130],[250,170],[210,170]],"
                + "\"ocr_match_rate\":[60000,30000]}";
        // The flag argument 42 sets bits 32, 8 and 2; three of the five flags are expected true.
        ReadDataExtra extra = new ReadDataExtra(AREA_X, AREA_Y, 0x51, "]Q1", 1, decodeImage(), json, 32 + 8 + 2);

        assertEquals(2, extra.getSymbolAreaOneChar().size());
        // Points are grouped four per character in ocr_region order, so character 1, point 2 is
        // the seventh pair, (250,170).
        Coordinate corner = extra.getSymbolAreaOneChar().get(1).get(2);
        assertEquals(250, corner.getX());
        assertEquals(170, corner.getY());
        assertArrayEquals(new int[]{60000, 30000}, extra.getMatchRates());
        assertTrue(extra.isImbalance_text());
        assertFalse(extra.isHalation());
        assertTrue(extra.isUnclear_image());
        assertFalse(extra.isPossible_shortened_reading());
        assertTrue(extra.isPossible_misreading());

        // The symbol, straightened, with 20px margins left and right and 10px above and below.
        Bitmap trimmed = extra.getTrimImageBmp();
        int width = trimmed.getWidth();
        int height = trimmed.getHeight();
        // The expected size is the 120x60 symbol plus 2*20 and 2*10 of margin, giving 160x80; two
        // pixels either way allow for the rounded corners.
        assertTrue(Math.abs(width - 160) <= 2 && Math.abs(height - 80) <= 2);
        // Both points lie four pixels inside the symbol past the margins: 20+4 and 10+4 from the
        // top-left, and the same from the bottom-right.
        assertEquals(Color.GRAY, trimmed.getPixel(24, 14));
        assertEquals(Color.GRAY, trimmed.getPixel(width - 25, height - 15));
        // (12,5) falls in the margin, where the black background shows.
        assertEquals(Color.BLACK, trimmed.getPixel(12, 5));
        // The red border of a decode exception.
        for (int[] p : new int[][]{{0, height / 2}, {width - 1, height / 2}, {width / 2, 0}, {width / 2, height - 1}}) {
            assertEquals(Color.RED, trimmed.getPixel(p[0], p[1]));
        }
        // A green frame round the first character, a red one round the second.
        assertTrue(hasPixel(trimmed, 10, width / 2 - 5, true));
        assertFalse(hasPixel(trimmed, 10, width / 2 - 5, false));
        assertTrue(hasPixel(trimmed, width / 2 + 5, width - 10, false));
        assertFalse(hasPixel(trimmed, width / 2 + 5, width - 10, true));
    }

    /** Whether a clearly green (or red) pixel lies inside the border between columns from and to. */
    private static boolean hasPixel(Bitmap bitmap, int from, int to, boolean green) {
        for (int x = from; x < to; x++) {
            // Rows within 5 pixels of the top and bottom are skipped to stay off the red border.
            for (int y = 5; y < bitmap.getHeight() - 5; y++) {
                int c = bitmap.getPixel(x, y);
                int main = green ? Color.green(c) : Color.red(c);
                int other = green ? Color.red(c) : Color.green(c);
                // A pixel counts only if its main channel is above 150 and beats both other
                // channels by more than 60, so grey and black never count and a red pixel cannot
                // pass as green.
                if (main > 150 && main - other > 60 && main - Color.blue(c) > 60) return true;
            }
        }
        return false;
    }

    @Test
    public void readWithoutOcrRegionHasNoCharactersImageOrFlags() {
        // Flags 63 sets every bit up to 32, yet all five flags stay false: without ocr_region
        // there are no characters, and no crop either.
        ReadDataExtra extra = new ReadDataExtra(AREA_X, AREA_Y, 0x51, "]Q1", 1, decodeImage(),
                "{\"read_data\":\"AB\",\"output_data\":\"AB\"}", 63);

        assertTrue(extra.getSymbolAreaOneChar().isEmpty());
        assertNull(extra.getTrimImageBmp());
        assertEquals(0, extra.getMatchRates().length);
        assertFalse(extra.isImbalance_text() || extra.isHalation() || extra.isUnclear_image()
                || extra.isPossible_shortened_reading() || extra.isPossible_misreading());

        // A result that fails to parse gives no characters either.
        ReadDataExtra broken = new ReadDataExtra(AREA_X, AREA_Y, 0x51, "]Q1", 1, decodeImage(), "{\"ocr_region\":[", 0);
        assertTrue(broken.getSymbolAreaOneChar().isEmpty());
    }

    @Test
    public void dateOrderReplacesOutputDataWithFirstDate() {
        JsonParseData differing = new JsonParseData("{\"read_data\":\"r\",\"output_data\":\"raw\","
                + "\"date_order\":[\"Y\",\"M\",\"D\"],\"output_date_data\":[\"20250131\",\"20250130\"]}");
        // differentOrder is set because the two dates differ. orderDatesArray keeps date_order at
        // index 0 and output_date_data at index 1, and outputData becomes the first date.
        assertTrue(differing.differentOrder);
        assertArrayEquals(new String[]{"Y", "M", "D"}, differing.orderDatesArray.get(0));
        assertArrayEquals(new String[]{"20250131", "20250130"}, differing.orderDatesArray.get(1));
        assertEquals("20250131", differing.outputData);

        JsonParseData same = new JsonParseData("{\"read_data\":\"r\",\"output_data\":\"raw\","
                + "\"date_order\":[\"Y\"],\"output_date_data\":[\"20250131\",\"20250131\"]}");
        // Equal dates give no different order.
        assertFalse(same.differentOrder);

        // Without output_date_data there is no reordering.
        JsonParseData plain = new JsonParseData("{\"read_data\":\"r\",\"output_data\":\"raw\",\"date_order\":[\"Y\"]}");
        // outputData keeps its JSON value, and no arrays are stored.
        assertEquals("raw", plain.outputData);
        assertTrue(plain.orderDatesArray.isEmpty());
    }
}
