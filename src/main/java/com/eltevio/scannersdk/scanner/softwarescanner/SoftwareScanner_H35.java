/*
 * Connects an Android app to a separately installed scanner service and passes the service's
 * results to registered listeners. Requests go out through BroadcastToScannerService, and a
 * broadcast receiver calls back into this object. Once bound, the service also sends Messages to
 * SdkHandler through mMessenger, which onServiceConnected registers. One shared instance, obtained
 * with getInstance, holds the context, the listener list, the latest settings copy and the bound
 * and connected flags. isConnected turns true only after a bind and the first settings reply.
 * Settings changes are broadcasts followed by a fixed short sleep, with the setId and getId
 * counters pairing requests with replies, and image data arriving in chunks is assembled here
 * before being decoded into a Bitmap.
 */
package com.eltevio.scannersdk.scanner.softwarescanner;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.eltevio.scannersdk.scanner.BarcodeEventListener;
import com.eltevio.scannersdk.scanner.ReadData;
import com.eltevio.scannersdk.scanner.ReadDataExtra;
import com.eltevio.scannersdk.scanner.Scanner;
import com.eltevio.scannersdk.scanner.ScannerInfo;
import com.eltevio.settings.ScannerSettings;
import com.eltevio.settings.ocr.ExpiryDateOcr;
import com.eltevio.settings.ocr.Ocr;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Implements both the app-facing scanner API and the service callback interface, so the same
 * object answers app calls and receives the service's replies.
 */
public class SoftwareScanner_H35 implements Scanner, IEltevioScannerService {

    /**
     * Each constant pairs an ascending index, 1 to 4, with a scanner service version-name string.
     */
    public enum ScannerServiceVersion{
        VER_1(1, "1.2.1_2022.07.11"),
        VER_2(2, "1.2.2_2022.10.04"),
        VER_3(3, "1.3.0_2023.01.20"),
        VER_4(4, "1.3.1_2023.05.31");


        public int verIndex;
        public String verName;
        ScannerServiceVersion(int verIndex, String verName){
            this.verIndex = verIndex;
            this.verName = verName;
        }
    }

    final String TAG = "SoftwareScanner_H35";
    /**
     * SDK version string, logged on every setContext call.
     */
    final String VERSION = "1.3.3_2024.02.20";

    /**
     * BIND_SERVICE is the action used with bindService, and RUN_SERVICE is the action used with
     * startForegroundService; both intents are limited to the service package.
     */
    final String BIND_SERVICE = "com.eltevio.scannerservice.ACTION_BIND";
    final String RUN_SERVICE = "com.eltevio.scannerservice.ACTION_RUN";

    private Context context;
    /**
     * Single process-wide instance, replaced only on the first getInstance call; every later
     * caller shares its listeners and state.
     */
    private static SoftwareScanner_H35 INSTANCE = null;
    private ArrayList<BarcodeEventListener> barcodeEventListenerArrayList;
    /**
     * isBound is set in doBindService and cleared on unbind or disconnect; isGotIntent is set by
     * the first settings reply while bound and cleared only in doUnbindService.
     */
    private boolean isBound = false;
    private boolean isGotIntent = false;
    /**
     * setId counts outgoing setSettings and sendCommand calls, getId counts incoming settings
     * replies, and both return to zero when a reply closes the pending requests.
     */
    private int setId = 0;
    private int getId = 0;
    private ScannerInfo info;

    private BroadcastToScannerService broadcastToScannerService;
    private ScannerServiceReceiver scannerServiceReceiver;


    /**
     * The first call creates the instance. Later calls reuse it but rerun setContext, which
     * rebuilds the broadcaster and moves the receiver to the given context.
     */
    public static SoftwareScanner_H35 getInstance(Context context, ScannerInfo info) {
        if (INSTANCE == null) {
            INSTANCE = new SoftwareScanner_H35(context, info);
        } else {
            INSTANCE.setContext(context, info);
        }
        return INSTANCE;
    }

    private SoftwareScanner_H35(Context context, ScannerInfo info) {
        // The listener list is created once here, so later setContext calls keep every registered
        // listener.
        barcodeEventListenerArrayList = new ArrayList<>();
        setContext(context, info);
    }

    /**
     * Android context setup
     * @param context
     * @param info ScannerInfo
     */
    public void setContext(Context context, ScannerInfo info){
        // Unregistration uses the old this.context, the one that registered the receiver, so it
        // must run before this.context is replaced below; an IllegalArgumentException for an
        // already unregistered receiver is only logged.
        if (scannerServiceReceiver != null) {
            try {
                this.context.unregisterReceiver(scannerServiceReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        if(context == null){
            this.context = context;
        }
        this.info = info;

        Log.d(TAG, "SDK ver:" + VERSION);
        this.context = context;
        // Every setContext starts from a freshly constructed ScannerSettings, which is what
        // getSettings returns while connected until the next settings reply replaces it.
        scannerSettings = new ScannerSettings();

        // A new broadcaster and a new receiver are bound to the new context, and the receiver
        // registers this object as its callback.
        broadcastToScannerService = new BroadcastToScannerService(context);
        scannerServiceReceiver = new ScannerServiceReceiver();
        scannerServiceReceiver.registerCallback_data_result(this);
        IntentFilter filter = new IntentFilter();
        scannerServiceReceiver.setFilter(filter);
        // The receiver configures the filter in setFilter before it is registered with the new
        // context.
        context.registerReceiver(scannerServiceReceiver, filter);

        //get ScannerService version
        PackageManager pm = context.getPackageManager();
        // Reset first so that a missing service package leaves an empty string; the field is
        // static, so every caller sees the value from the latest setContext.
        verScannerService = "";
        try {
            PackageInfo pi = pm.getPackageInfo("com.eltevio.scannerservice", PackageManager.GET_META_DATA);
            verScannerService = pi.versionName;
            Log.d("TEST", "Scanner ver:"+verScannerService);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the service's versionName read in the most recent setContext, or "" before any
     * instance exists or when the package is not installed.
     */
    public static String getVerScannerService() {
        return verScannerService;
    }

    private static String verScannerService = "";

    @Override
    public void onStartedService() {
        // Binding here also sends the RUN_SERVICE start request again, because doBindService
        // always does that before checking isBound.
        doBindService();
    }

    private ScannerSettings scannerSettings;
    @Override
    public void onGetAllSettings(ScannerSettings settings) {
        // Settings replies are ignored until doBindService has marked the object as bound.
        if(!isBound){
            return;
        }
        // Each reply raises getId. For example, two setSettings calls make setId 2; the first
        // reply gives getId 1 and no reset, and the second gives getId 2, which matches, so both
        // reset. A reply with no pending set (setId 0) resets at getId 1. The stored copy is
        // replaced on every reply either way.
        getId++;
        try {
            Log.d(TAG, "onGetSettings()+++");
            scannerSettings = settings.clone();
            if (setId == getId) {
                scannerSettings = settings.clone();
                Log.d(TAG, "onGetAllSettings("+getId+")/decodeImageIsEnable:"
                        +scannerSettings.softwareScanner.h35.decodeImageIsEnable);
                setId = 0;
                getId = 0;
            }else if(setId == 0 && getId == 1){
                scannerSettings = settings.clone();
                Log.d(TAG, "onGetAllSettings("+getId+")/decodeImageIsEnable:"
                        +scannerSettings.softwareScanner.h35.decodeImageIsEnable);
                setId = 0;
                getId = 0;
            }


            Log.d(TAG, "isGotIntent:"+isGotIntent);
            // Only the first reply after binding fires onConnect on each listener, and from then
            // on isConnected returns true.
            if (!isGotIntent) {
                isGotIntent = true;
                if (isBound && barcodeEventListenerArrayList != null) {
                    for (BarcodeEventListener barcodeEventListener : barcodeEventListenerArrayList) {
                        Log.d(TAG, "onConnect");
                        barcodeEventListener.onConnect();
                    }
                }
            }

            Log.d(TAG, "onGetSettings()---");
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /***
     *
     * @param bitmap Decoded image
     */
    private Bitmap decodeImage;
    @Override
    public void onGetImageData(Bitmap bitmap) {
        Log.d(TAG, "onImageData");
        decodeImage = bitmap;
        // The pixels are copied into a byte array sized by getByteCount, and each listener
        // receives the bitmap, that array and format value 1.
        ByteBuffer byteBuffer = ByteBuffer.allocate(decodeImage.getByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);
        byte[] bmparr = byteBuffer.array();
        if (barcodeEventListenerArrayList != null) {
            for (BarcodeEventListener barcodeEventListener : barcodeEventListenerArrayList) {
                barcodeEventListener.onImageData(decodeImage, bmparr, 1);
            }
        }
    }

    public ReadDataExtra mReadDataExtra;
    @Override
    public void onGetReadDataExtra(ReadDataExtra readDataExtra) {
        // Keeps only the latest extra data; READ_DATA messages also overwrite it.
        mReadDataExtra = readDataExtra;
    }

    @Override
    public ScannerInfo getScannerInfo() {
        return info;
    }

    @Override
    public boolean isConnected() {
        // Needs both a bind and a received settings reply; binding alone is not enough.
        return isBound && isGotIntent;
    }

    @Override
    public boolean startScan() {
        // Listeners get onDecodeStart as soon as the broadcast is sent, without waiting for the
        // service, and the result is always true.
        broadcastToScannerService.startScanIntent();
        if (barcodeEventListenerArrayList != null) {
            for (BarcodeEventListener barcodeEventListener : barcodeEventListenerArrayList) {
                barcodeEventListener.onDecodeStart();
            }
        }
        return true;
    }

    @Override
    public boolean stopScan() {
        broadcastToScannerService.stopScanIntent();
        if (barcodeEventListenerArrayList != null) {
            for (BarcodeEventListener barcodeEventListener : barcodeEventListenerArrayList) {
                barcodeEventListener.onDecodeStop();
            }
        }
        return true;
    }

    @Override
    public boolean takePicture(int imageType) {
        // imageType is not used, and the result is always true; any image comes back later through
        // the image callbacks.
        broadcastToScannerService.takeSnapshot();
        return true;
    }

    @Override
    public boolean init() {
        Log.d(TAG, "init");
        // Reruns setContext with the stored context and info, which re-registers the receiver and
        // resets the settings copy. It then binds, requests all settings and sleeps briefly. The
        // result is the bind result, which is false if already bound.
        setContext(context, info);
        boolean isBind = doBindService();

        broadcastToScannerService.getAllSettings();
        waitSettingsUpdate();

        return isBind;
    }

    @Override
    public boolean deinit() {
        Log.d(TAG, "deinit");
        // Stopping first sends the stop broadcast and onDecodeStop to each listener while they are
        // still attached, before unbinding sends onDisconnect.
        stopScan();
        doUnbindService();
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }



    /**
     * for addBarcodeEventListener()
     * @param barcodeEventListener
     * @return
     */
    @Override
    public boolean addBarcodeEventListener(BarcodeEventListener barcodeEventListener) {
        Log.d(TAG, "addBarcodeEventListener");
        // Duplicates are not checked, so a listener added twice receives every event twice.
        barcodeEventListenerArrayList.add(barcodeEventListener);
        Log.d(TAG, "addBarcodeEventListener size:" + barcodeEventListenerArrayList.size());
        return true;
    }

    /**
     * for removeBarcodeEventListener()
     * @return
     */
    @Override
    public boolean removeBarcodeEventListener() {
        // Removes the most recently added listener, whichever it is; on an empty list it does
        // nothing.
        if(barcodeEventListenerArrayList.size() != 0) {
            barcodeEventListenerArrayList.remove(barcodeEventListenerArrayList.size()-1);
        }
        Log.d(TAG, "removeBarcodeEventListener size:" + barcodeEventListenerArrayList.size());
        return true;
    }


    /**
     * for getSettings()
     * @return【ScannerSettings】
     */
    @Override
    public ScannerSettings getSettings() {
        // Returns null until the first settings reply; after that it returns the stored object
        // itself, so changes made by the caller alter this copy directly.
        if (isGotIntent) {
            Log.d(TAG, "getSettings()+++");
            Log.d(TAG, "getSettings()---");
            return scannerSettings;
        } else {
            return null;
        }
    }

    /**
     * for setSettings()
     * @param scannerSettings
     * @return
     */
    @Override
    public boolean setSettings(ScannerSettings scannerSettings) {
        // setId is raised before the broadcast so the matching reply brings getId level with it.
        setId++;
        Log.d(TAG, "setSettings()+++");
        Log.d(TAG, "setSettings("+setId+")/decodeImageIsEnable:"
                +scannerSettings.softwareScanner.h35.decodeImageIsEnable);
        broadcastToScannerService.setSettings(scannerSettings);
        waitSettingsUpdate();
        Log.d(TAG, "setSettings()---");
        return true;
    }

    /**
     * Set the settings of SoftwareScannerService to the default settings.
     * @return【boolean】false = failure / true = success
     */
    @Override
    public boolean setDefaultSettings() {
        // setId is not raised, so with nothing else pending the reply is closed by the setId 0 and
        // getId 1 case.
        broadcastToScannerService.resetSettings();
        waitSettingsUpdate();
        return true;
    }

    @Override
    public boolean sendCommand(String universalCommand) {
        // Counted like setSettings, but no sleep follows, so the call returns at once.
        setId++;
        Log.d(TAG, "setCommand("+setId+")/decodeImageIsEnable:"
                +scannerSettings.softwareScanner.h35.decodeImageIsEnable);
        // Every occurrence of APPEND is removed and the append flag is set; for example,
        // "XYZAPPEND" is sent as "XYZ" with true.
        if(universalCommand.contains("APPEND")){
            universalCommand = universalCommand.replace("APPEND", "");
            broadcastToScannerService.sendCommandIntent(universalCommand,true);
        }else {
            broadcastToScannerService.sendCommandIntent(universalCommand,false);
        }
        return true;
    }

    @Override
    public ReadDataExtra getReadDataExtra() {
        return mReadDataExtra;
    }

    @Override
    public boolean saveFileSettings(String filePath, ScannerSettings scannerSettings) {
        // Gson writes the settings as one line of JSON and replaces any existing file content; an
        // IOException returns false.
        File file = new File(filePath);
        Log.d(TAG,"saveFileSettings:"+file.getPath());
        Gson gson = new Gson();
        try (FileWriter fw = new FileWriter(file)) {
            fw.write(gson.toJson(scannerSettings));
            Log.d(TAG,"saveFileSettings:"+true);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG,"saveFileSettings:"+false);
        return false;
    }

    @Override
    public ScannerSettings readFileSettings(String filePath) {
        String scannerSettingsStr = "";
        File file = new File(filePath);
        Log.d(TAG,"readFileSettings:"+file.getPath());
        // Only the first line is read, which holds the whole single-line JSON that
        // saveFileSettings writes. A missing or empty file returns null and leaves the stored
        // settings unchanged.
        if(file.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                scannerSettingsStr = br.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // readLine() returns null for an empty file
        if(scannerSettingsStr != null && !scannerSettingsStr.equals("")) {
            Gson gson = new Gson();
            ScannerSettings resultScannerSettings = gson.fromJson(scannerSettingsStr, ScannerSettings.class);
            // A successful read replaces the local copy and pushes it to the service, without
            // raising setId and without waiting.
            scannerSettings = resultScannerSettings;
            Log.d(TAG, "enableAlertWindow:" + resultScannerSettings.ocr.enableAlertWindow);
            broadcastToScannerService.setSettings(scannerSettings);
            Log.d(TAG, "readFileSettings:" + "success");
            return resultScannerSettings;
        } else {
            Log.d(TAG, "readFileSettings:" + "null");
            return null;
        }
    }

    /**
     * Codes 200 to 400 identify messages the service sends to SdkHandler.
     */
    final int READ_DATA = 200;
    final int READ_DATA_EX = 201;
    final int TIMEOUT = 202;
    final int START_SCAN = 203;
    final int STOP_SCAN = 204;

    final int IMAGE_DATA = 300;
    final int SETTINGS = 400;

    /**
     * Codes sent to the service to add or remove mMessenger as a reply target.
     */
    final int ADD_CLIENTS = 100;
    final int REMOVE_CLIENTS = 101;
    /**
     * Created through the no-argument Handler constructor while the instance is being built, so it
     * runs on the Looper of the thread that first calls getInstance, and listener callbacks from
     * here arrive on that thread.
     */
    class SdkHandler extends Handler{
        @Override
        public void handleMessage(@NonNull Message msg) {
            Log.d(TAG, "msg.what:"+msg.what);
            switch(msg.what) {
                case READ_DATA:
                    Log.d(TAG, "onReadData");
                    // With no listeners the message is dropped entirely, so mReadDataExtra is not
                    // updated either.
                    if(barcodeEventListenerArrayList.size() != 0){
                        String aim = "";
                        byte[] aimByte = msg.getData().getByteArray("AimId");
                        // Each of the first three bytes is appended as a character, so bytes
                        // ']', 'E', '0' give "]E0". At least three bytes are required.
                        aim += (char) aimByte[0];aim += (char) aimByte[1];aim += (char) aimByte[2];
                        Bitmap rData = null;
                        ContentResolver crData = context.getContentResolver();
                        Cursor csData = null;
                        String[] colData = new String[] {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media._ID};
                        // Selects images whose display name sorts at or after the given name. The
                        // first row is checked for an exact match, and otherwise the remaining
                        // rows are walked until one matches; rData stays null when no exact match
                        // exists.
                        String whereData = "_display_name >= ?";
                        String[] whereVal = {"DECODE_IMAGE.jpg"};

                        try {
                            csData = crData.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, colData, whereData, whereVal, null);
                            Log.d(TAG, "Image count:"+csData.getCount());
                            if(csData.getCount() != 0) {
                                csData.moveToFirst();
                                int columnIndexID = csData.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                                int columnIndexDispName = csData.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                                long id = 0;
                                String dispName = null;
                                Log.d(TAG, "image count:"+"start roop");
                                id = csData.getLong(columnIndexID);
                                dispName = csData.getString(columnIndexDispName);
                                if (dispName.equals("DECODE_IMAGE.jpg")) {
                                    Uri contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                                    InputStream input = context.getContentResolver().openInputStream(contentUri);
                                    rData = BitmapFactory.decodeStream(new BufferedInputStream(input));
                                    input.close();
                                    Log.d(TAG, "image db /create bitmap:" + dispName);
                                } else {
                                    while(csData.moveToNext()) {
                                        id = csData.getLong(columnIndexID);
                                        dispName = csData.getString(columnIndexDispName);
                                        Log.d(TAG, "image db /display name:" + dispName);
                                        if (dispName.equals("DECODE_IMAGE.jpg")) {
                                            Uri contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                                            InputStream input = context.getContentResolver().openInputStream(contentUri);
                                            rData = BitmapFactory.decodeStream(new BufferedInputStream(input));
                                            input.close();
                                            Log.d(TAG, "image db /create bitmap:" + dispName);
                                            break;
                                        }
                                    }
                                }
                            } else {
                                Log.d(TAG, "no decoded image");
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }finally {
                            if (csData != null) {
                                csData.close();
                            }
                        }

                        String strBarcode = msg.getData().getString("ReadData", "");
                        String jsonResult = msg.getData().getString("JsonData", "");

                        byte[] databyte = msg.getData().getByteArray("RawData");
                        byte eltevioId = msg.getData().getByte("EltevioId");
                        Log.d(TAG, "dec2dException:" + msg.getData().getInt("DecodeException"));
                        // Non-empty JSON text selects the longer constructor, which also stores
                        // the JSON and the DecodeException code.
                        if(!jsonResult.equals("")){
                            mReadDataExtra = new ReadDataExtra(
                                    msg.getData().getIntArray("SymbolAreaX"),
                                    msg.getData().getIntArray("SymbolAreaY"),
                                    msg.getData().getByte("EltevioId"),
                                    aim, 1, //is always 1
                                    rData,
                                    jsonResult,
                                    msg.getData().getInt("DecodeException")
                            );
                        }else{
                            mReadDataExtra = new ReadDataExtra(
                                    msg.getData().getIntArray("SymbolAreaX"),
                                    msg.getData().getIntArray("SymbolAreaY"),
                                    msg.getData().getByte("EltevioId"),
                                    aim, 1, //is always 1
                                    rData
                            );
                        }
                        // Each listener gets its own ReadData holding the text, the id byte and
                        // the raw bytes.
                        for(BarcodeEventListener barcodeEventListener:barcodeEventListenerArrayList) {
                            barcodeEventListener.onReadData(new ReadData(strBarcode, eltevioId, databyte));
                        }
                    }
                    break;

                case READ_DATA_EX:
                    Log.d(TAG, "onReadDataEx");
                    // READ_DATA_EX is only logged.
                    break;

                case TIMEOUT:
                    Log.d(TAG, "onTimeout");
                    if (barcodeEventListenerArrayList != null){
                        for(BarcodeEventListener barcodeEventListener: barcodeEventListenerArrayList){
                            barcodeEventListener.onTimeout();
                        }
                    }
                    break;

                // The image arrives in chunks. The first unfinished chunk allocates a buffer of
                // ImageLength bytes, and later chunks are clamped to the remaining space. For
                // example, with a length of 1000 and 400-byte chunks: 400, then 800, then the
                // third chunk is clamped to 200 to reach 1000, and the full buffer goes to each
                // listener. A chunk marked finished delivers the buffer and ends buffering.
                case IMAGE_DATA:
                    if (barcodeEventListenerArrayList != null){
                        boolean finished = msg.getData().getBoolean("finished");
                        byte[] imageData = msg.getData().getByteArray("ImageBuffer");
                        int format = msg.getData().getInt("ImageFormat");
                        int imageLength = msg.getData().getInt("ImageLength");
                        boolean deliver = false;
                        if (!finished) {
                            // Buffering is cleared only by a finished chunk; filling the buffer
                            // delivers it but leaves buffering on.
                            if (buffering == false) {
                                Log.d(TAG, "buffer reset");
                                buffering = true;
                                bufferCount = 0;
                                buffer = new byte[imageLength];
                                System.arraycopy(imageData, 0, buffer, 0, imageData.length);
                                bufferCount += imageData.length;
                            } else {
                                int addsize = imageData.length;
                                if (buffer.length < bufferCount + imageData.length) {
                                    addsize = buffer.length - bufferCount;
                                }
                                System.arraycopy(imageData, 0, buffer, bufferCount, addsize);
                                bufferCount += addsize;
                                if (buffer.length == bufferCount) {
                                    Log.e(TAG, "onImageData/length:" + imageLength);
                                    deliver = true;
                                }
                            }
                        } else {
                            // The finished chunk's own ImageBuffer is not copied; it delivers
                            // whatever the buffer already holds.
                            Log.e(TAG, "onImageData/done");
                            Log.e(TAG, "onImageData/length:" + imageLength);
                            deliver = true;
                            buffering = false;
                        }
                        if (deliver) {
                            for(BarcodeEventListener barcodeEventListener: barcodeEventListenerArrayList){
                                barcodeEventListener.onImageData(createBitmap(buffer, format), buffer, format);
                            }
                        }
                    }
                    break;

                case SETTINGS:
                    Bundle bundle = msg.getData();
                    // The class loader must be set before getParcelable so the bundle can rebuild
                    // the ScannerSettings class of this app.
                    bundle.setClassLoader(context.getClassLoader());
                    if (isBound) {
                        ScannerSettings data = bundle.getParcelable("settings");
                        // OCR fields are overwritten from separate bundle keys, and the literal
                        // after each key applies when that key is absent; for example, with no
                        // "ocr.enableAlertWindow" key the alert window is enabled.
                        data.ocr.enableAlertWindow = bundle.getBoolean("ocr.enableAlertWindow", true);
                        data.ocr.ocrAlertLevel = Ocr.OCRAlertLevel.valueOf(bundle.getInt("ocr.ocrAlertLevel", 1));
                        data.ocr.expiryDateOcr.enableExpiryDate = bundle.getBoolean("ocr.expiryDateOcr.enableExpiryDate", false);
                        data.ocr.expiryDateOcr.enableTargetSeparator = bundle.getBoolean("ocr.expiryDateOcr.enableTargetSeparator", true);
                        data.ocr.expiryDateOcr.enableAlphabeticMonth = bundle.getBoolean("ocr.expiryDateOcr.enableAlphabeticMonth", false);
                        data.ocr.expiryDateOcr.dateFormat = ExpiryDateOcr.DateFormat.valueOf(bundle.getInt("ocr.expiryDateOcr.dateFormat", 0));
                        data.ocr.expiryDateOcr.enableFullDate = bundle.getBoolean("ocr.expiryDateOcr.enableFullDate", true);
                        data.ocr.expiryDateOcr.enableOmitDate = bundle.getBoolean("ocr.expiryDateOcr.enableOmitDate", true);
                        data.ocr.expiryDateOcr.enableOcrCenterRead = bundle.getBoolean("ocr.expiryDateOcr.enableOcrCenterRead", true);
                        data.ocr.expiryDateOcr.enableDotChar = bundle.getBoolean("ocr.expiryDateOcr.enableDotChar", true);
                        data.ocr.expiryDateOcr.enableReverse180 = bundle.getBoolean("ocr.expiryDateOcr.enableReverse180", false);
                        data.ocr.expiryDateOcr.enableReverseBlackWhite = bundle.getBoolean("ocr.expiryDateOcr.enableReverseBlackWhite", true);
                        data.ocr.expiryDateOcr.limitMinDate = bundle.getString("ocr.expiryDateOcr.limitMinDate", "20210101");
                        data.ocr.expiryDateOcr.limitMaxDate = bundle.getString("ocr.expiryDateOcr.limitMaxDate", "20291231");
                        data.ocr.expiryDateOcr.outputFormat = ExpiryDateOcr.OutputFormat.valueOf(bundle.getInt("ocr.expiryDateOcr.outputFormat", 1));
                        data.ocr.expiryDateOcr.outputSeparator = ExpiryDateOcr.OutputSeparatorStr.valueOf(bundle.getInt("ocr.expiryDateOcr.outputSeparator", 0));
                        data.ocr.expiryDateOcr.start20 = ExpiryDateOcr.StartStr.valueOf(bundle.getInt("ocr.expiryDateOcr.start20", 0));
                        data.ocr.expiryDateOcr.startMD0 = ExpiryDateOcr.StartStr.valueOf(bundle.getInt("ocr.expiryDateOcr.startMD0", 0));
                        // From here the reply follows the same counting and connect logic as
                        // receiver callbacks.
                        onGetAllSettings(data);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * mMessenger is the replyTo for the add and remove messages; mService is set on connect and
     * cleared on disconnect.
     */
    final Messenger mMessenger = new Messenger(new SdkHandler());
    Messenger mService = null;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            // Sending ADD_CLIENTS with replyTo set is what makes the service start sending
            // messages to SdkHandler.
            mService = new Messenger(service);
            try {
                Message message = Message.obtain(null, ADD_CLIENTS);
                message.replyTo = mMessenger;
                mService.send(message);
            }catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On an unexpected disconnect, listeners get onDisconnect, the connection is unbound
            // and isBound is cleared; isGotIntent is not changed here.
            mService = null;
            Log.d(TAG, "onDisconnect:ScannerService crash");
            if(barcodeEventListenerArrayList != null){
                for (BarcodeEventListener barcodeEventListener : barcodeEventListenerArrayList) {
                    barcodeEventListener.onDisconnect();
                }
            }
            context.unbindService(connection);
            isBound = false;
        }
    };

    boolean doBindService() {
        Intent intent1 = new Intent();
        intent1.setAction(RUN_SERVICE);
        intent1.setPackage("com.eltevio.scannerservice");
        // The start request is sent on every call, even when already bound.
        context.startForegroundService(intent1);

        Log.d(TAG, "doBind");
        if (isBound) {
            Log.d(TAG, "isBound:true");
            return false;
        } else {
            Intent intent = new Intent(BIND_SERVICE);
            intent.setPackage("com.eltevio.scannerservice");
            boolean r = context.bindService(intent,
                    connection,
                    Context.BIND_AUTO_CREATE
            );
            // isBound is set right after the bindService call, before onServiceConnected runs and
            // whatever r is, so settings replies are accepted from this point on.
            isBound = true;

            Log.d(TAG, "bind service:" + r);
            return r;
        }
    }


    void doUnbindService() {

        Log.d(TAG, "doUnbind");
        // REMOVE_CLIENTS is sent only when a service messenger exists; listeners are notified and
        // both flags are cleared, with any unbind exception only logged.
        if (isBound) {
            if(mService != null) {
                try {
                    Message message = Message.obtain(null, REMOVE_CLIENTS);
                    message.replyTo = mMessenger;
                    mService.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "onDisconnect:Unbind");
            if(barcodeEventListenerArrayList != null){
                for(BarcodeEventListener barcodeEventListener:barcodeEventListenerArrayList){
                    barcodeEventListener.onDisconnect();
                }
            }
            try {
                context.unbindService(connection);
            }catch(Exception e){
                Log.e(TAG, e.getMessage());
            }
            isBound = false;
            isGotIntent = false;
            Log.d(TAG, "inGotIntent change:" + isGotIntent);
        }
    }

    /**
     * Chunk assembly state shared across IMAGE_DATA messages: bufferCount is the number of bytes
     * filled, and buffering is true while a buffer is open.
     */
    int bufferCount;
    byte[] buffer;
    boolean buffering = false;
    /**
     * Format 0x00 keeps each odd-index byte negated into a half-length array, so the byte pair
     * 0x10, 0x05 gives -5. A 614400-byte input gives 307200 bytes, which fills 640 by 480 in
     * ALPHA_8. Formats 0x01 and 0x03 are decoded by BitmapFactory, while 0x02 and any other value
     * return null.
     */
    Bitmap createBitmap(byte[] data, int format) {
        Bitmap bmp = null;
        switch (format) {
            case 0x00://Raw mono(w640*h480)だったらこちら
                byte[] pixelData = new byte[data.length/2];
                for(int i=0;i<data.length;i++){
                    if(i%2==1){
                        pixelData[i/2]=(byte)-data[i];
                    }
                }

                bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ALPHA_8);
                bmp.copyPixelsFromBuffer(ByteBuffer.wrap(pixelData));
                break;
            case 0x02:
                break;
            case 0x01:
            case 0x03:
                bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                break;
        }
        return bmp;
    }


    /**
     * 設定更新までのウェイト
     * @return
     */
    private boolean waitSettingsUpdate(){
        // Sleeps 100 ms on the calling thread without checking whether a reply arrived, and always
        // returns true.
        try {
            Thread.sleep(100);
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }
}
