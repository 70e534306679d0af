/*
 * Stand-in for the scanner service app (package com.eltevio.scannerservice), which drives the
 * camera and the decoder on a device. It speaks the protocol the SDK writes: commands arrive as
 * broadcasts, results go as messages to each client's Messenger. The caller sets what is in front
 * of the camera with {@link #symbol}.
 */
package com.eltevio.scannerservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.eltevio.settings.ScannerSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Clients bound to the Messenger join with message 100 and leave with 101, and each reply goes to
 * every client then joined, so nothing reaches a client before it joins. Broadcast actions are
 * dispatched by their suffix after PREFIX. SET_SETTINGS, SEND_COMMANDS and SET_APPEND_SETTINGS
 * echo the settings as message 400. START_SCAN answers 200 with the symbol's fields, or 202 when
 * symbol is null. TAKE_SNAPSHOT counts each request but streams 300 messages of at most CHUNK_SIZE
 * bytes only while a client has joined. Settings pass through a Parcel on their way in and out.
 */
public class ScannerService extends Service {
    static final String PREFIX = "com.eltevio.scannerservice.";
    static final String[] COMMANDS = {"START_SCAN", "STOP_SCAN", "SEND_COMMANDS", "SET_SETTINGS",
            "GET_ALL_SETTINGS", "SET_ALL_SETTINGS", "SET_APPEND_SETTINGS", "TAKE_SNAPSHOT"};
    public static final int CHUNK_SIZE = 4096;

    /** A symbol in front of the camera; image, jsonData and decodeException are optional. */
    public static class Symbol {
        public String text;
        public byte eltevioId;
        public byte[] aimId;
        public int[] areaX;
        public int[] areaY;
        public Bitmap image;
        public String jsonData = "";
        public int decodeException;
    }

    /** What is in front of the camera; null is nothing. */
    public Symbol symbol;
    /** SET_SETTINGS values by PROPERTY_ID, and SEND_COMMANDS commands with their APPEND flag. */
    public final Map<Integer, Object> properties = new HashMap<>();
    public final Map<String, Boolean> commands = new LinkedHashMap<>();
    public int snapshots;

    private final ArrayList<Messenger> clients = new ArrayList<>();
    private ScannerSettings settings;
    private Bundle ocr;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                clients.add(msg.replyTo);
            } else if (msg.what == 101) {
                clients.remove(msg.replyTo);
            }
        }
    });

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction().substring(PREFIX.length())) {
                case "START_SCAN":
                    scan();
                    break;
                case "GET_ALL_SETTINGS":
                    sendBroadcast(new Intent(PREFIX + "ALL_SETTINGS")
                            .putExtra("ScannerSettings", copy(settings)).putExtras(ocr));
                    break;
                case "SET_ALL_SETTINGS":
                    settings = copy(intent.getParcelableExtra("ScannerSettings", ScannerSettings.class));
                    break;
                case "SET_APPEND_SETTINGS":
                    ocr = intent.getExtras();
                    sendSettings();
                    break;
                case "SET_SETTINGS":
                    if ("ALL_RESET".equals(intent.getStringExtra("PARAM_KIND"))) {
                        reset();
                    } else {
                        properties.put(intent.getIntExtra("PROPERTY_ID", 0), intent.getExtras().get("PARAM_DATA"));
                    }
                    sendSettings();
                    break;
                case "SEND_COMMANDS":
                    commands.put(intent.getStringExtra("commands"), "TRUE".equals(intent.getStringExtra("APPEND")));
                    sendSettings();
                    break;
                case "TAKE_SNAPSHOT":
                    snapshots++;
                    if (!clients.isEmpty()) {
                        sendSnapshot();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        reset();
        IntentFilter filter = new IntentFilter();
        for (String command : COMMANDS) {
            filter.addAction(PREFIX + command);
        }
        registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        sendBroadcast(new Intent(PREFIX + "SERVICE_STARTED"));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void reset() {
        settings = new ScannerSettings();
        ocr = new Bundle();
        putExtras(ocr, "ocr.", settings.ocr);
    }

    /** Writes each public field of value as an "ocr.*" key: enums by their id, objects by their fields. */
    private static void putExtras(Bundle bundle, String prefix, Object value) {
        try {
            for (Field field : value.getClass().getFields()) {
                Object fieldValue = field.get(value);
                String key = prefix + field.getName();
                if (fieldValue instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) fieldValue);
                } else if (fieldValue instanceof String) {
                    bundle.putString(key, (String) fieldValue);
                } else if (fieldValue instanceof Enum) {
                    bundle.putInt(key, (Integer) fieldValue.getClass().getMethod("getId").invoke(fieldValue));
                } else {
                    putExtras(bundle, key + ".", fieldValue);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Passes settings through a parcel, as between two processes. */
    private static ScannerSettings copy(ScannerSettings settings) {
        Parcel parcel = Parcel.obtain();
        try {
            settings.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return ScannerSettings.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private void sendSettings() {
        Bundle data = new Bundle(ocr);
        data.putParcelable("settings", copy(settings));
        send(400, data);
    }

    private void scan() {
        if (symbol == null) {
            send(202, new Bundle());
            return;
        }
        if (settings.softwareScanner.h35.decodeImageIsEnable && symbol.image != null) {
            storeDecodeImage(symbol.image);
        }
        Bundle data = new Bundle();
        data.putByteArray("AimId", symbol.aimId);
        data.putString("ReadData", symbol.text);
        data.putString("JsonData", symbol.jsonData);
        data.putByteArray("RawData", symbol.text.getBytes(StandardCharsets.UTF_8));
        data.putByte("EltevioId", symbol.eltevioId);
        data.putInt("DecodeException", symbol.decodeException);
        data.putIntArray("SymbolAreaX", symbol.areaX);
        data.putIntArray("SymbolAreaY", symbol.areaY);
        send(200, data);
    }

    private void storeDecodeImage(Bitmap image) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "DECODE_IMAGE.jpg");
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            image.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the current frame as JPEG (format 1) in chunks, then a message marked finished. */
    private void sendSnapshot() {
        Bitmap frame = symbol != null && symbol.image != null
                ? symbol.image : Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        byte[] image = jpeg.toByteArray();
        for (int offset = 0; offset < image.length; offset += CHUNK_SIZE) {
            sendImageData(false, Arrays.copyOfRange(image, offset, Math.min(offset + CHUNK_SIZE, image.length)), image.length);
        }
        sendImageData(true, new byte[0], image.length);
    }

    private void sendImageData(boolean finished, byte[] chunk, int length) {
        Bundle data = new Bundle();
        data.putBoolean("finished", finished);
        data.putByteArray("ImageBuffer", chunk);
        data.putInt("ImageFormat", 1);
        data.putInt("ImageLength", length);
        send(300, data);
    }

    private void send(int what, Bundle data) {
        for (Messenger client : clients) {
            Message message = Message.obtain(null, what);
            message.setData(data);
            try {
                client.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
