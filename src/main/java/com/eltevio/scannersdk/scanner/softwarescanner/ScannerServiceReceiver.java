/*
 * Receives broadcasts from the scanner service and passes them to one registered
 * IEltevioScannerService callback. setFilter adds the handled actions to a caller's IntentFilter,
 * which is then used to register this receiver. The SERVICE_STARTED and ALL_SETTINGS cases call
 * the callback directly, so registerCallback_data_result must run before either broadcast arrives.
 * For ALL_SETTINGS the receiver rebuilds a ScannerSettings object and stores it, then sets getRes
 * and notifies the callback. DATA_RESULT and TIMEOUT are accepted but do nothing.
 */
package com.eltevio.scannersdk.scanner.softwarescanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Log;

import com.eltevio.settings.ScannerSettings;
import com.eltevio.settings.ocr.ExpiryDateOcr;
import com.eltevio.settings.ocr.Ocr;

public class ScannerServiceReceiver extends BroadcastReceiver {
	final String TAG = "ScannerServiceReceiver";
	final String SERVICE_STARTED = "com.eltevio.scannerservice.SERVICE_STARTED";
	final String DATA_RESULT = "com.eltevio.scannerservice.DATA_RESULT";
	final String TIMEOUT = "com.eltevio.scannerservice.TIMEOUT";
	final String ALL_SETTINGS = "com.eltevio.scannerservice.ALL_SETTINGS";
	final String IMAGE_DATA = "com.eltevio.scannerService.IMAGE_DATA";

	public String recentReadData ="";
	public Bitmap recentImageData;
	/**
	 * Set to true when settings arrive and cleared by getResScannerSettings, so a poller can tell
	 * whether a new result has come in since its last read.
	 */
	boolean getRes = false;
	ScannerSettings resScannerSettings;

	private IEltevioScannerService callbackNotify_data_result;


	@Override
	public void onReceive(Context context, Intent intent) {
		// The string switch matches only the listed actions; any other action passes through with
		// no effect.
		String action = intent.getAction();
		Log.d(TAG, "action:" + action);
		// receive intent from ScannerService
		switch (action) {
			case SERVICE_STARTED: {
				Log.d(TAG, "service started");
				callbackNotify_data_result.onStartedService();
				break;
			}
			case DATA_RESULT:
			case TIMEOUT: {
				break;
			}
			// The Parcelable extra gives the full object, and the flat extras then overwrite its
			// OCR fields. Missing keys fall back to the literal defaults; for example, an absent
			// ocr.ocrAlertLevel becomes valueOf(1).
			case ALL_SETTINGS: {

				// intentからscannerSettingsを復元
				resScannerSettings = intent.getParcelableExtra("ScannerSettings");

				/* ocr */
				resScannerSettings.ocr.enableAlertWindow = intent.getBooleanExtra("ocr.enableAlertWindow", true);

				// The ints are the getId() values chosen by the sender, and valueOf maps them back
				// to enum constants.
				resScannerSettings.ocr.ocrAlertLevel = Ocr.OCRAlertLevel.valueOf(intent.getIntExtra("ocr.ocrAlertLevel", 1));

				/* ocr.expiryDateOcr */
				resScannerSettings.ocr.expiryDateOcr.enableExpiryDate = intent.getBooleanExtra("ocr.expiryDateOcr.enableExpiryDate", false);
				resScannerSettings.ocr.expiryDateOcr.enableTargetSeparator = intent.getBooleanExtra("ocr.expiryDateOcr.enableTargetSeparator", true);
				resScannerSettings.ocr.expiryDateOcr.enableAlphabeticMonth = intent.getBooleanExtra("ocr.expiryDateOcr.enableAlphabeticMonth", false);
				resScannerSettings.ocr.expiryDateOcr.dateFormat = ExpiryDateOcr.DateFormat.valueOf(intent.getIntExtra("ocr.expiryDateOcr.dateFormat", 0));
				resScannerSettings.ocr.expiryDateOcr.enableFullDate = intent.getBooleanExtra("ocr.expiryDateOcr.enableFullDate", true);
				resScannerSettings.ocr.expiryDateOcr.enableOmitDate = intent.getBooleanExtra("ocr.expiryDateOcr.enableOmitDate", true);
				resScannerSettings.ocr.expiryDateOcr.enableOcrCenterRead = intent.getBooleanExtra("ocr.expiryDateOcr.enableOcrCenterRead", true);
				resScannerSettings.ocr.expiryDateOcr.enableDotChar = intent.getBooleanExtra("ocr.expiryDateOcr.enableDotChar", true);
				resScannerSettings.ocr.expiryDateOcr.enableReverse180 = intent.getBooleanExtra("ocr.expiryDateOcr.enableReverse180", false);
				resScannerSettings.ocr.expiryDateOcr.enableReverseBlackWhite = intent.getBooleanExtra("ocr.expiryDateOcr.enableReverseBlackWhite", true);
				// getStringExtra returns null for an absent key, so missing limits end up null
				// instead of keeping the values from the Parcelable.
				resScannerSettings.ocr.expiryDateOcr.limitMinDate = intent.getStringExtra("ocr.expiryDateOcr.limitMinDate");
				resScannerSettings.ocr.expiryDateOcr.limitMaxDate = intent.getStringExtra("ocr.expiryDateOcr.limitMaxDate");
				resScannerSettings.ocr.expiryDateOcr.outputFormat = ExpiryDateOcr.OutputFormat.valueOf(intent.getIntExtra("ocr.expiryDateOcr.outputFormat", 1));
				resScannerSettings.ocr.expiryDateOcr.outputSeparator = ExpiryDateOcr.OutputSeparatorStr.valueOf(intent.getIntExtra("ocr.expiryDateOcr.outputSeparator", 0));
				resScannerSettings.ocr.expiryDateOcr.start20 = ExpiryDateOcr.StartStr.valueOf(intent.getIntExtra("ocr.expiryDateOcr.start20", 0));
				resScannerSettings.ocr.expiryDateOcr.startMD0 = ExpiryDateOcr.StartStr.valueOf(intent.getIntExtra("ocr.expiryDateOcr.startMD0", 0));

				// Set before the callback runs, so the callback already sees a fresh result
				// pending.
				getRes = true;

				callbackNotify_data_result.onGetAllSettings(resScannerSettings);
				Log.d(TAG, "GET_SETTINGS");

				break;
			}
		}
	}

	/**
	 * Adds four actions only; the caller still has to register this receiver with the filter.
	 */
	public void setFilter(final IntentFilter filter) {
		filter.addAction(SERVICE_STARTED);
		filter.addAction(DATA_RESULT);
		filter.addAction(TIMEOUT);
		filter.addAction(ALL_SETTINGS);
	}

	/**
	 * Clears getRes on each read. Returns the last stored settings even if they were read before,
	 * or null before any ALL_SETTINGS has arrived.
	 */
	public ScannerSettings getResScannerSettings() {
		getRes = false;
		return resScannerSettings;
	}

	/**
	 * Replaces any earlier callback, so only one listener gets notified.
	 */
	public void registerCallback_data_result(IEltevioScannerService callback) {
		callbackNotify_data_result = callback;
	}
}
