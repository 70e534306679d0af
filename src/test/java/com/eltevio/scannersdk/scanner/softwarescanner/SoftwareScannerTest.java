/*
 * Tests the SDK singleton SoftwareScanner_H35 against the ScannerService that ScannerHost starts,
 * with Recorder listeners capturing every callback. start brings the service up, takes the
 * singleton, adds the shared Recorder and, when asked, connects. tearDown deinitialises the
 * scanner and removes as many listeners as addListener counted, since the singleton outlives each
 * test. The service's answers arrive as main-looper messages, so each assertion about events
 * follows idle(). The last two tests bypass that path: one drives BroadcastToScannerService
 * directly, and one feeds image chunks straight into the SDK's messenger.
 */
package com.eltevio.scannersdk.scanner.softwarescanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.eltevio.scannersdk.scanner.BarcodeEventListener;
import com.eltevio.scannersdk.scanner.ReadData;
import com.eltevio.scannersdk.scanner.ReadDataExtra;
import com.eltevio.scannersdk.scanner.ScannerInfo;
import com.eltevio.scannerservice.ScannerService;
import com.eltevio.settings.ScannerSettings;
import com.eltevio.settings.ocr.Ocr;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.ScannerHost;

@RunWith(RobolectricTestRunner.class)
public class SoftwareScannerTest {

    /**
     * Keeps event names in call order, and reads, images and image buffers in separate lists, so a
     * test can compare exact sequences; onImageData adds to images and data together, keeping
     * their indexes aligned.
     */
    static class Recorder implements BarcodeEventListener {
        final List<String> events = new ArrayList<>();
        final List<ReadData> reads = new ArrayList<>();
        final List<Bitmap> images = new ArrayList<>();
        final List<byte[]> data = new ArrayList<>();

        public void onConnect() { events.add("onConnect"); }
        public void onDisconnect() { events.add("onDisconnect"); }
        public void onDecodeStart() { events.add("onDecodeStart"); }
        public void onDecodeStop() { events.add("onDecodeStop"); }
        public void onTimeout() { events.add("onTimeout"); }
        public void onReadData(ReadData readData) { reads.add(readData); }
        public void onImageData(Bitmap bitmap, byte[] data, int format) { images.add(bitmap); this.data.add(data); }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private final ScannerInfo info = new ScannerInfo();
    private ScannerService service;
    private SoftwareScanner_H35 scanner;
    /**
     * Counts the listeners this test added, so tearDown can call the argument-less remove that
     * many times.
     */
    private int listeners;

    /** The scanner service running, the SDK created with one listener, connected when asked. */
    private void start(boolean connect) {
        service = ScannerHost.startScannerService();
        scanner = SoftwareScanner_H35.getInstance(app, info);
        addListener(recorder);
        if (connect) {
            scanner.init();
            idle();
        }
    }

    private void addListener(Recorder listener) {
        scanner.addBarcodeEventListener(listener);
        listeners++;
    }

    /** The SDK is a singleton: each test leaves it disconnected and without its listeners. */
    @After
    public void tearDown() {
        if (scanner != null) {
            // deinit goes first and the looper is drained, so the disconnect events land before
            // the listeners are taken away.
            scanner.deinit();
            idle();
            // Each call drops one listener, the most recently added as
            // everyListenerGetsReadsUntilRemoved shows, so one call per addListener empties the
            // list.
            for (int i = 0; i < listeners; i++) {
                scanner.removeBarcodeEventListener();
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Uses fixed ids and a square area from (100,50) to (200,150); tests compare the read's fields
     * against these values.
     */
    private static ScannerService.Symbol symbol(String text, Bitmap image) {
        ScannerService.Symbol symbol = new ScannerService.Symbol();
        symbol.text = text;
        symbol.eltevioId = 0x45;
        symbol.aimId = "]E0".getBytes();
        symbol.areaX = new int[]{100, 200, 200, 100};
        symbol.areaY = new int[]{50, 50, 150, 150};
        symbol.image = image;
        return symbol;
    }

    /** A 640x480 frame whose colour changes smoothly over its width and height. */
    private static Bitmap gradient() {
        int[] pixels = new int[640 * 480];
        for (int i = 0; i < pixels.length; i++) {
            // Red follows the column and green the row: pixel i sits at x = i % 640, y = i / 640.
            // At (320,400), red is 320*255/639 = 127 and green is 400*255/479 = 212.
            pixels[i] = Color.rgb(i % 640 * 255 / 639, i / 640 * 255 / 479, 128);
        }
        return Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void initConnects() {
        start(false);
        // init returns true at once, but the connection completes only when the looper runs, so
        // isConnected is still false here.
        assertTrue(scanner.init());
        assertFalse(scanner.isConnected());
        idle();

        assertTrue(scanner.isConnected());
        assertEquals(List.of("onConnect"), recorder.events);
        assertEquals(info, scanner.getScannerInfo());
        assertEquals(ScannerHost.SERVICE_VERSION, SoftwareScanner_H35.getVerScannerService());

        // Getting the SDK again and connecting again keep a single receiver.
        SoftwareScanner_H35.getInstance(app, info);
        scanner.init();
        idle();
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getBroadcastReceiver() instanceof ScannerServiceReceiver).count());
    }

    @Test
    public void versionIsEmptyWithoutScannerService() {
        SoftwareScanner_H35.getInstance(app, new ScannerInfo());
        // Without a started service, the version query yields an empty string rather than failing.
        assertEquals("", SoftwareScanner_H35.getVerScannerService());
    }

    @Test
    public void scanReadsSymbolWithDecodeImage() {
        start(true);
        ScannerSettings settings = scanner.getSettings();
        settings.softwareScanner.h35.decodeImageIsEnable = true;
        scanner.setSettings(settings);
        idle();
        service.symbol = symbol("ELTEVIO", gradient());

        // Resetting the close guard just before the scan ties any error it reports afterwards to
        // this scan.
        ShadowCloseGuard.reset();
        scanner.startScan();
        idle();
        scanner.stopScan();
        // The decode image's file was closed.
        assertEquals(List.of(), ShadowCloseGuard.getErrors());

        // Once a symbol is found, the scan ends with onDecodeStop and no onTimeout.
        assertEquals(List.of("onConnect", "onDecodeStart", "onDecodeStop"), recorder.events);
        ReadData read = recorder.reads.get(0);
        assertEquals("ELTEVIO", read.getText());
        assertEquals(0x45, read.getEltevioId());
        assertArrayEquals("ELTEVIO".getBytes(), read.getRawData());
        ReadDataExtra extra = scanner.getReadDataExtra();
        assertEquals("]E0", extra.getAimId());
        assertEquals(0x45, extra.getEltevioId());
        assertArrayEquals(new int[]{100, 200, 200, 100}, extra.getSymbolAreaX());
        assertArrayEquals(new int[]{50, 50, 150, 150}, extra.getSymbolAreaY());
        // The decode image keeps the full 640x480 size of the service's frame, not the symbol's
        // 100x100 area.
        assertEquals(640, extra.getBitmapImage().getWidth());
        assertEquals(480, extra.getBitmapImage().getHeight());
    }

    @Test
    public void scanWithNothingInFrontTimesOut() {
        start(true);
        scanner.startScan();
        idle();

        // With no symbol set on the service, the scan ends in onTimeout instead of onDecodeStop,
        // and no read is delivered.
        assertEquals(List.of("onConnect", "onDecodeStart", "onTimeout"), recorder.events);
        assertTrue(recorder.reads.isEmpty());
    }

    @Test
    public void takePictureGivesEachListenerTheWholeFrame() {
        start(true);
        Recorder second = new Recorder();
        addListener(second);
        service.symbol = symbol("ELTEVIO", gradient());

        scanner.takePicture(1);
        idle();

        assertFalse(recorder.images.isEmpty());
        // Both listeners get the same number of images with identical pixels at each index, so one
        // frame goes to every listener.
        assertEquals(recorder.images.size(), second.images.size());
        for (int i = 0; i < recorder.images.size(); i++) {
            Bitmap first = recorder.images.get(i);
            assertEquals(640, first.getWidth());
            assertEquals(480, first.getHeight());
            int pixel = first.getPixel(320, 400);
            // Shows the frame arrives unscaled and unflipped: the pixel at (320,400) keeps the
            // gradient's red 127 and green 212, within 8.
            assertTrue(Math.abs(Color.red(pixel) - 127) < 8 && Math.abs(Color.green(pixel) - 212) < 8);
            assertTrue(first.sameAs(second.images.get(i)));
        }
    }

    @Test
    public void settingsTravelBothWaysAndResetToDefaults() {
        start(true);
        ScannerSettings settings = scanner.getSettings();
        settings.softwareScanner.h35.decodeImageIsEnable = true;
        // The OCR fields are checked as well, because they travel apart from the parcel; a round
        // trip that lost them would show defaults here.
        settings.ocr.ocrAlertLevel = Ocr.OCRAlertLevel.HIGH;
        settings.ocr.expiryDateOcr.limitMinDate = "20250101";
        scanner.setSettings(settings);
        idle();

        ScannerSettings got = scanner.getSettings();
        assertTrue(got.softwareScanner.h35.decodeImageIsEnable);
        assertEquals(Ocr.OCRAlertLevel.HIGH, got.ocr.ocrAlertLevel);
        assertEquals("20250101", got.ocr.expiryDateOcr.limitMinDate);

        // The expected defaults match the field initialisers: decode image off, alert level MIDDLE
        // and minimum date 20210101.
        scanner.setDefaultSettings();
        idle();
        got = scanner.getSettings();
        assertFalse(got.softwareScanner.h35.decodeImageIsEnable);
        assertEquals(Ocr.OCRAlertLevel.MIDDLE, got.ocr.ocrAlertLevel);
        assertEquals("20210101", got.ocr.expiryDateOcr.limitMinDate);
    }

    @Test
    public void commandIsSentWithAppendFlag() {
        start(true);
        // A trailing APPEND is cut from the command and becomes its flag: Z1APPEND is recorded as
        // Z1 with true, and Z2 as Z2 with false, making two entries in all.
        scanner.sendCommand("Z1APPEND");
        scanner.sendCommand("Z2");
        idle();

        assertEquals(true, service.commands.get("Z1"));
        assertEquals(false, service.commands.get("Z2"));
        assertEquals(2, service.commands.size());
    }

    @Test
    public void settingsFileRoundTripsAndMissingOrEmptyFileGivesNull() throws Exception {
        start(true);
        File file = File.createTempFile("settings", ".json");
        file.deleteOnExit();
        ScannerSettings settings = new ScannerSettings();
        settings.softwareScanner.h35.decodeImageIsEnable = true;
        settings.ocr.expiryDateOcr.limitMaxDate = "20301231";
        // A fresh ScannerSettings is saved, so every field other than the two set here keeps its
        // default.
        assertTrue(scanner.saveFileSettings(file.getPath(), settings));

        // readFileSettings both returns the settings and sends them to the service, which is why
        // getSettings shows them after idle().
        ScannerSettings read = scanner.readFileSettings(file.getPath());
        assertTrue(read.softwareScanner.h35.decodeImageIsEnable);
        assertEquals("20301231", read.ocr.expiryDateOcr.limitMaxDate);
        idle();
        // The service got them and answered with them.
        assertEquals("20301231", scanner.getSettings().ocr.expiryDateOcr.limitMaxDate);
        assertTrue(scanner.getSettings().softwareScanner.h35.decodeImageIsEnable);

        // An empty file and a missing file both give null instead of an exception.
        Files.write(file.toPath(), new byte[0]);
        assertNull(scanner.readFileSettings(file.getPath()));
        assertNull(scanner.readFileSettings(file.getPath() + ".missing"));
    }

    @Test
    public void deinitDisconnects() {
        start(true);
        scanner.deinit();
        idle();

        assertFalse(scanner.isConnected());
        // deinit stops decoding first, hence onDecodeStop comes before onDisconnect.
        assertEquals(List.of("onConnect", "onDecodeStop", "onDisconnect"), recorder.events);
        // The service no longer has the SDK as a client.
        service.symbol = symbol("ELTEVIO", null);
        // A symbol is ready, so an empty reads list can only mean nothing reached the SDK.
        scanner.startScan();
        idle();
        assertTrue(recorder.reads.isEmpty());
    }

    @Test
    public void lostServiceDisconnectsAndRestartedServiceConnects() {
        start(true);
        // The service's process dies: Android tells each bound connection.
        service.onDestroy();
        // Iterates over a copy, so the loop is unaffected if a callback binds or unbinds and
        // changes the shadow's list.
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            connection.onServiceDisconnected(new ComponentName(ScannerHost.SERVICE_PACKAGE, ScannerService.class.getName()));
        }
        assertEquals(List.of("onConnect", "onDisconnect"), recorder.events);
        assertFalse(scanner.isConnected());

        // No init is called: starting the service again and draining the looper is enough for the
        // SDK to reconnect and read.
        service = ScannerHost.startScannerService();
        idle();
        assertTrue(scanner.isConnected());
        service.symbol = symbol("AGAIN", null);
        scanner.startScan();
        idle();
        assertEquals("AGAIN", recorder.reads.get(0).getText());
    }

    @Test
    public void everyListenerGetsReadsUntilRemoved() {
        start(true);
        Recorder second = new Recorder();
        addListener(second);
        service.symbol = symbol("FIRST", null);
        scanner.startScan();
        idle();
        scanner.removeBarcodeEventListener();
        service.symbol = symbol("SECOND", null);
        scanner.startScan();
        idle();

        assertEquals(List.of("FIRST", "SECOND"), Arrays.asList(recorder.reads.get(0).getText(), recorder.reads.get(1).getText()));
        // The removed listener keeps only what arrived before removal, one read and one
        // onDecodeStart; it never saw onConnect, having been added after connecting.
        assertEquals(1, second.reads.size());
        assertEquals(List.of("onDecodeStart"), second.events);
    }

    @Test
    public void broadcasterSetsPropertiesAndStreamsSnapshots() throws Exception {
        service = ScannerHost.startScannerService();
        BroadcastToScannerService broadcaster = new BroadcastToScannerService(app);
        // The broadcaster writes a property id with an int or String value straight into the
        // service's properties map.
        broadcaster.setSettings(7, 3);
        broadcaster.setSettings(8, "abc");
        idle();
        assertEquals(3, service.properties.get(7));
        assertEquals("abc", service.properties.get(8));

        // The main looper stays still while the broadcaster asks, then delivers what it asked.
        broadcaster.isStreaming(true);
        Thread.sleep(100);
        broadcaster.isStreaming(false);
        Thread.sleep(100);
        idle();
        // Snapshots were taken while streaming was on, and more than one shows the broadcaster
        // kept asking. After the stop and another wait, the count must not grow, so the asking
        // ended with isStreaming(false).
        int snapshots = service.snapshots;
        assertTrue(snapshots > 1);
        Thread.sleep(100);
        idle();
        assertEquals(snapshots, service.snapshots);
    }

    @Test
    public void imageDataIsClampedToLengthAndDecodedByFormat() throws Exception {
        start(false);
        // Format 0, raw mono 640x480: each odd byte, negated, is a pixel. 614400 bytes come in
        // 250000-byte chunks, the last one clamped; the picture reaches the listener only whole.
        byte[] raw = new byte[750000];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) -(i / 2 % 100);
        }
        // Three 250000-byte chunks make 750000 bytes. ImageLength 614400, which is 640*480*2, ends
        // the buffer after 114400 bytes of the third chunk. The listener is empty before each
        // chunk and holds one image after the last.
        for (int offset = 0; offset < raw.length; offset += 250000) {
            assertTrue(recorder.images.isEmpty());
            sendImageData(false, Arrays.copyOfRange(raw, offset, offset + 250000), 0, 614400);
        }
        assertEquals(1, recorder.images.size());
        assertArrayEquals(Arrays.copyOf(raw, 614400), recorder.data.get(0));
        // The finished flag with an empty chunk brings a second delivery, whose bitmap is checked
        // below.
        sendImageData(true, new byte[0], 0, 614400);
        assertEquals(2, recorder.images.size());
        Bitmap mono = recorder.images.get(1);
        assertEquals(Bitmap.Config.ALPHA_8, mono.getConfig());
        assertEquals(640, mono.getWidth());
        assertEquals(480, mono.getHeight());
        // Pixel (12,0) is k = 12, so its alpha is 12; pixel (639,479) is k = 479*640+639 = 307199,
        // so its alpha is 99.
        assertEquals(12, Color.alpha(mono.getPixel(12, 0)));
        assertEquals(307199 % 100, Color.alpha(mono.getPixel(639, 479)));

        // Format 2 carries no picture.
        sendImageData(false, new byte[10], 2, 10);
        sendImageData(true, new byte[0], 2, 10);
        // The two format-2 messages add a single delivery, and its bitmap is null.
        assertEquals(3, recorder.images.size());
        assertNull(recorder.images.get(2));
    }

    /**
     * Builds the message the service would send, with the chunk, its format, the total length and
     * the finished flag in a Bundle, and hands it to the SDK's own messenger. idle() then lets the
     * handler process it before the caller checks the recorder.
     */
    private void sendImageData(boolean finished, byte[] chunk, int format, int length) throws Exception {
        Bundle data = new Bundle();
        data.putBoolean("finished", finished);
        data.putByteArray("ImageBuffer", chunk);
        data.putInt("ImageFormat", format);
        data.putInt("ImageLength", length);
        Message message = Message.obtain(null, 300);
        message.setData(data);
        scanner.mMessenger.send(message);
        idle();
    }
}
