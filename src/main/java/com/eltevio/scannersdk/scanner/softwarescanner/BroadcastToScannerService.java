/*
 * Sends commands and settings to a separate scanner service as Android broadcasts. Each public
 * method builds one or two Intents: the action string selects the operation and the extras carry
 * the arguments. No method returns data. A settings request gets its answer only when
 * ScannerServiceReceiver handles an ALL_SETTINGS broadcast. The only mutable state is the volatile
 * streaming flag, which a background task polls to send snapshot requests until the flag is
 * cleared.
 */
package com.eltevio.scannersdk.scanner.softwarescanner;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.eltevio.settings.ScannerSettings;

public class BroadcastToScannerService {
	
	/**
	 * The receiving service must listen for these exact action strings, so renaming one silently
	 * disables that operation.
	 */
	final String START_SCAN ="com.eltevio.scannerservice.START_SCAN";
	final String STOP_SCAN ="com.eltevio.scannerservice.STOP_SCAN";
	final String SEND_COMMANDS ="com.eltevio.scannerservice.SEND_COMMANDS";
	final String SET_SETTINGS ="com.eltevio.scannerservice.SET_SETTINGS";
	final String GET_ALL_SETTINGS ="com.eltevio.scannerservice.GET_ALL_SETTINGS";
	final String SET_ALL_SETTINGS ="com.eltevio.scannerservice.SET_ALL_SETTINGS";
	final String SET_APPEND_SETTINGS ="com.eltevio.scannerservice.SET_APPEND_SETTINGS";
	final String TAKE_SNAPSHOT ="com.eltevio.scannerservice.TAKE_SNAPSHOT";

	Context context;
	/**
	 * Volatile so that a write from the caller's thread is seen by the loop in StreamingTask,
	 * which reads the flag on a background thread.
	 */
	volatile boolean isStreaming=false;

	public BroadcastToScannerService(Context context){
		this.context=context;
	}

	public boolean isStreaming() {
		return isStreaming;
	}

	/**
	 * Passing true starts a new StreamingTask on each call. Passing false only clears the flag,
	 * and a running loop exits after its current takeSnapshot call.
	 */
	public void isStreaming(boolean enableTakeSnapshot) {
		this.isStreaming = enableTakeSnapshot;
		if(isStreaming){
			startStreaming();
		}
	}

	private void startStreaming(){
		StreamingTask streamingTask = new StreamingTask();
		streamingTask.execute(0);
	}

	/**
	 * Runs on AsyncTask's background thread. The progress and post-execute hooks are empty, so all
	 * of the work is in the loop.
	 */
	public class StreamingTask extends AsyncTask<Integer,Integer,Integer>
	{
		//doInBackground: the parameter corresponds to the value sent to "execute"
		@Override
		protected Integer doInBackground(Integer... params){
			// Sends TAKE_SNAPSHOT broadcasts one after another with no delay while the flag stays
			// true. It then returns the value given to execute, which is 0 from startStreaming.
			while(isStreaming){
				takeSnapshot();
			}

			return params[0];
		}

		@Override
		protected void onProgressUpdate(Integer... params){
		}

		//post execute: the parameter corresponds to the value returned by doInBackground
		@Override
		protected void onPostExecute(Integer returnValue){
		}
	};

	/**
	 * The message extra repeats the action name, and the action alone tells the service what to
	 * do.
	 */
	public void startScanIntent(){
		Intent broadcastIntent = new Intent();
		String message="START_SCAN";
		broadcastIntent.putExtra("message", message);
		broadcastIntent.setAction(START_SCAN);
		context.sendBroadcast(broadcastIntent);
	}

	public void stopScanIntent(){
		Intent broadcastIntent = new Intent();
		String message="STOP_SCAN";
		broadcastIntent.putExtra("message", message);
		broadcastIntent.setAction(STOP_SCAN);
		context.sendBroadcast(broadcastIntent);
	}

	/**
	 * APPEND is sent as the string "TRUE" or "FALSE" rather than as a boolean, so the receiving
	 * side has to compare strings.
	 */
	public void sendCommandIntent(String commandBuffer, boolean enableAppend){
		Intent broadcastIntent = new Intent();
		String message="SEND_COMMANDS";
		broadcastIntent.putExtra("message", message);
		broadcastIntent.putExtra("commands", commandBuffer);
		if(enableAppend){
			broadcastIntent.putExtra("APPEND", "TRUE");
		}else{
			broadcastIntent.putExtra("APPEND", "FALSE");
		}
		broadcastIntent.setAction(SEND_COMMANDS);
		context.sendBroadcast(broadcastIntent);
	}

	/**
	 * PARAM_KIND "INT" marks PARAM_DATA as an int. The String overload below uses the same keys
	 * with "STRING", so the receiver must check PARAM_KIND before reading PARAM_DATA.
	 */
	public void setSettings(int propertyId, int paramData){
		Intent broadcastIntent = new Intent();
		String message="SET_SETTINGS";
		broadcastIntent.putExtra("message", message);
		broadcastIntent.putExtra("PARAM_KIND", "INT");
		broadcastIntent.putExtra("PROPERTY_ID", propertyId);
		broadcastIntent.putExtra("PARAM_DATA", paramData);
		broadcastIntent.setAction(SET_SETTINGS);
		context.sendBroadcast(broadcastIntent);
	}

	public void setSettings(int propertyId, String paramData){
		Intent broadcastIntent = new Intent();
		String message="SET_SETTINGS";
		broadcastIntent.putExtra("message", message);
		broadcastIntent.putExtra("PARAM_KIND", "STRING");
		broadcastIntent.putExtra("PROPERTY_ID", propertyId);
		broadcastIntent.putExtra("PARAM_DATA", paramData);
		broadcastIntent.setAction(SET_SETTINGS);
		context.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends two broadcasts in order: SET_ALL_SETTINGS with the whole object as a Parcelable extra,
	 * then SET_APPEND_SETTINGS with the OCR fields flattened into extras keyed by their dotted
	 * field paths. Enum fields are sent as their getId() ints. ScannerServiceReceiver reads the
	 * same keys and maps the ids back through valueOf.
	 */
	public void setSettings(ScannerSettings _ScannerSettings) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(SET_ALL_SETTINGS);
		broadcastIntent.putExtra("ScannerSettings", _ScannerSettings);
		context.sendBroadcast(broadcastIntent);
		
		// OCR settings are additionally sent as individual extras
		Log.d("BroadcastToScannerService", "enableAlertWindow:" + _ScannerSettings.ocr.enableAlertWindow);
		// The settings object and its ocr and expiryDateOcr members are dereferenced from here on,
		// so a null anywhere on that path throws after the first broadcast has already gone out.
		Intent broadcastIntent2 = new Intent();
		broadcastIntent2.setAction(SET_APPEND_SETTINGS);
		/* ocr */
		broadcastIntent2.putExtra("ocr.enableAlertWindow", _ScannerSettings.ocr.enableAlertWindow);
		// Enums travel as ids, so ids must stay in step with each enum's valueOf on the receiving
		// side.
		broadcastIntent2.putExtra("ocr.ocrAlertLevel", _ScannerSettings.ocr.ocrAlertLevel.getId());
		/* ocr.expiryDateOcr */
		broadcastIntent2.putExtra("ocr.expiryDateOcr.enableExpiryDate", _ScannerSettings.ocr.expiryDateOcr.enableExpiryDate);
		broadcastIntent2.putExtra("ocr.expiryDateOcr.enableTargetSeparator", _ScannerSettings.ocr.expiryDateOcr.enableTargetSeparator);
		broadcastIntent2.putExtra("ocr.expiryDateOcr.enableAlphabeticMonth", _ScannerSettings.ocr.expiryDateOcr.enableAlphabeticMonth);
		broadcastIntent2.putExtra("ocr.expiryDateOcr.dateFormat", _ScannerSettings.ocr.expiryDateOcr.dateFormat.getId());
		broadcastIntent2.putExtra("ocr.expiryDateOcr.enableFullDate", _ScannerSettings.ocr.expiryDateOcr.enableFullDate);
		broadcastIntent2.putExtra("ocr.expiryDateOcr.enableOmitDate", _ScannerSettings.ocr.expiryDateOcr.enableOmitDate);
		broadcastIntent2.putExtra("ocr.expiryDateOcr.enableOcrCenterRead", _ScannerSettings.ocr.expiryDateOcr.enableOcrCenterRead);
		broadcastIntent2.putExtra("ocr.expiryDateOcr.enableDotChar", _ScannerSettings.ocr.expiryDateOcr.enableDotChar);
		broadcastIntent2.putExtra("ocr.expiryDateOcr.enableReverse180", _ScannerSettings.ocr.expiryDateOcr.enableReverse180);
		broadcastIntent2.putExtra("ocr.expiryDateOcr.enableReverseBlackWhite", _ScannerSettings.ocr.expiryDateOcr.enableReverseBlackWhite);
		broadcastIntent2.putExtra("ocr.expiryDateOcr.limitMinDate", _ScannerSettings.ocr.expiryDateOcr.limitMinDate);
		broadcastIntent2.putExtra("ocr.expiryDateOcr.limitMaxDate", _ScannerSettings.ocr.expiryDateOcr.limitMaxDate);
		broadcastIntent2.putExtra("ocr.expiryDateOcr.outputFormat", _ScannerSettings.ocr.expiryDateOcr.outputFormat.getId());
		broadcastIntent2.putExtra("ocr.expiryDateOcr.outputSeparator", _ScannerSettings.ocr.expiryDateOcr.outputSeparator.getId());
		broadcastIntent2.putExtra("ocr.expiryDateOcr.start20", _ScannerSettings.ocr.expiryDateOcr.start20.getId());
		broadcastIntent2.putExtra("ocr.expiryDateOcr.startMD0", _ScannerSettings.ocr.expiryDateOcr.startMD0.getId());
		

		context.sendBroadcast(broadcastIntent2);
	}

	/**
	 * Carries no extras; the action alone asks for one snapshot.
	 */
	public void takeSnapshot(){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(TAKE_SNAPSHOT);
		context.sendBroadcast(broadcastIntent);
	}

	/**
	 * Only sends the request. The settings reach the app later, through the ALL_SETTINGS case in
	 * ScannerServiceReceiver and its callback.
	 */
	public void getAllSettings(){
		Log.d("broadcast","GET_SETTINGS");
		Intent broadcastIntent = new Intent();
		String message="GET_ALL_SETTINGS";
		broadcastIntent.putExtra("message", message);
		broadcastIntent.setAction(GET_ALL_SETTINGS);
		context.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reuses the SET_SETTINGS action with PARAM_KIND "ALL_RESET" and no PROPERTY_ID or PARAM_DATA,
	 * so a reset is told apart from a single setting by PARAM_KIND alone.
	 */
	public void resetSettings(){
		Intent broadcastIntent = new Intent();
		String message="SET_SETTINGS";
		broadcastIntent.putExtra("message", message);
		broadcastIntent.putExtra("PARAM_KIND", "ALL_RESET");
		broadcastIntent.setAction(SET_SETTINGS);
		context.sendBroadcast(broadcastIntent);
	}
}
