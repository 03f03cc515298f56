/*
 * Connects the form to a bluetooth gas analyser and copies the readings it sends into the current
 * form's controls. onResume checks that bluetooth is on and then calls pairAndConnect.
 * pairAndConnect picks a bonded device by name, or offers a device list whose choice comes back in
 * onActivityResult under request code 5, and hands the device to a BluetoothFormService. The
 * service reports back through MyHandler. A received message is parsed as XML, acknowledged with
 * RESPONSE and passed to configureFormControls, which collects the matching attribute values into
 * a map that updateData writes into bound controls.
 */
package com.selretro.workforce.form;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.bluetooth.BluetoothFormService;
import com.selretro.workforce.bluetooth.DeviceListActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FGAFormHelper extends FormHelper
{
	private static final String TAG = FGAFormHelper.class.getName();
	
	/**
	 * A bonded device is chosen if its name equals DEVICE_NAME1 exactly or starts with
	 * DEVICE_NAME2.
	 */
	private static final String DEVICE_NAME1 = "FGA";
	private static final String DEVICE_NAME2 = "SprintPro:";
	
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothFormService mBTFormService = null;
	/**
	 * Passed to BluetoothFormService so the service's messages come back to this helper through
	 * MyHandler.handleMessage.
	 */
	private final MyHandler mHandler = new MyHandler(this);
	/**
	 * Set when the user cancels the enable-bluetooth prompt. It stops every later onResume on this
	 * helper from prompting or connecting again.
	 */
	private boolean mBluetoothOff = false;
	/**
	 * Either the first bonded device with a matching name or the device picked in
	 * DeviceListActivity. Once set, it is reused on each connect attempt without searching the
	 * bonded devices again.
	 */
	private BluetoothDevice mDeviceToPair;
	
	public FGAFormHelper(FormActivity activity) {
		super(activity);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null)
			Toast.makeText(jobForm, "Bluetooth is not available", Toast.LENGTH_LONG).show();
	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();
		if (mBluetoothOff || mBluetoothAdapter == null)
			return;
		// mBluetoothAdapter is null on devices without bluetooth (see onCreate), so such a device
		// returns above.
		if (!mBluetoothAdapter.isEnabled()) // If BT is not on, request that it be enabled.
		{
			CustomDialog cd = new CustomDialog(jobForm);
			cd.setTitle("Bluetooth not enabled")
			.setMessageKeepCase(String.format("Enable bluetooth?"))
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   // pairAndConnect runs straight after the enable request, on the same click.
	            	   mBluetoothAdapter.enable();
	            	   pairAndConnect();
	               }
	           })
	           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   Toast.makeText(jobForm, "Bluetooth disabled. Reload form to enable", Toast.LENGTH_LONG).show();
	            	   // Only a new helper starts with this flag cleared, which is why the toast
	            	   // asks the user to reload the form.
	            	   mBluetoothOff = true;
	               }
	           }).show();
		}
		else // BT enabled
			pairAndConnect();
	}
		
	/**
	 * Does nothing unless the service reports state 0. The service is created once and kept for
	 * the life of the helper, so onDestroy has a single instance to stop.
	 */
	private void pairAndConnect() {
		if (mBTFormService == null) // Initialize the BluetoothFormService to perform bluetooth connections
			mBTFormService = new BluetoothFormService(jobForm, mHandler); // also need to stop BT service in onDestroy
		if (mBTFormService.getState() == 0) // BT not already connected
		{
			if (mDeviceToPair == null) // device not yet paired
			{
				// Check if device has been paired by the user
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
				// The loop stops at the first match, so with several matching bonded devices the
				// result depends on the set's iteration order.
				for (BluetoothDevice device : pairedDevices)
				{
					// For example, a device named "SprintPro:123" matches by prefix, while "FGA2"
					// does not match because DEVICE_NAME1 must be equal.
					if ( device.getName().equals(DEVICE_NAME1) || device.getName().startsWith(DEVICE_NAME2) )
					{
						mDeviceToPair = device;
						break;
					}
				}
			}
			if (mDeviceToPair != null) // device paired to this unit
				mBTFormService.connectDevice(mDeviceToPair);
			else // not paired
			{
				Log.d(TAG, "Device not set " + mDeviceToPair);
				// When no device is found, the user may open DeviceListActivity. Its choice is
				// stored in onActivityResult and is used by the next call to pairAndConnect; this
				// call does not connect.
				CustomDialog cd = new CustomDialog(jobForm);
				cd.setTitle("Please Confirm")
				.setMessageKeepCase(String.format("Analyser has not been paired. Pair analyser now?"))
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            		Intent intent = new Intent(jobForm, DeviceListActivity.class);
		        			// Request code 5 is the case in onActivityResult that reads the chosen
		        			// address.
		        			jobForm.startActivityForResult(intent, 5);
		               }
		           })
		           .setNegativeButton("No", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   Toast.makeText(jobForm, "Analyser not paired", Toast.LENGTH_LONG).show();
		               }
		           }).show();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// The service exists only if pairAndConnect ran, so a helper that returned early in
		// onResume has nothing to stop.
		if (mBTFormService != null)
			mBTFormService.stop();
		super.onDestroy();
	}
	
	// Handles the device chosen in DeviceListActivity and the result of enabling BT
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "onActivityResult");
		switch (requestCode)
		{
		case 5:
			if (resultCode == Activity.RESULT_OK)
			{
				String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Only records the device. The connection is made on a later pairAndConnect, which
				// then skips the bonded-device search because mDeviceToPair is set.
				mDeviceToPair = mBluetoothAdapter.getRemoteDevice(address);
				Log.d(TAG, "Device set " + mDeviceToPair);
			}
			break;
		case 6: // Attempting to enable BT by popping up settings window
			if (resultCode != Activity.RESULT_OK) // attempt to enable failed
            {
            	Log.d(TAG, "BT not enabled");
            	Toast.makeText(jobForm, "Bluetooth not enabled", Toast.LENGTH_LONG).show();
            }
			break;
		}
		// The request code is also passed to FormHelper, including codes handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// The Handler that gets information from the BluetoothFormService
	private static class MyHandler extends Handler {
	    /**
	     * A weak reference lets a message that arrives after the helper has been collected be
	     * dropped instead of keeping the helper alive.
	     */
	    private final WeakReference<FGAFormHelper> mFgaWeakReference; 

	    public MyHandler(FGAFormHelper c) {
	    	mFgaWeakReference = new WeakReference<FGAFormHelper>(c);
	    }
		
        @Override
        public void handleMessage(Message msg)
        {
            FGAFormHelper helper = mFgaWeakReference.get();
            if (helper == null) 
            	return;
            else
	            switch (msg.what)
	            {
	            case 1: // connection state changed
	                // Only the arg1 value 3 produces a user-visible toast. The other states are
	                // only logged.
	                switch (msg.arg1)
	                {
	                case 3:
	                    Log.d(TAG, "Connected");
	                    Toast.makeText(helper.jobForm, "Analyser Connected", Toast.LENGTH_SHORT).show();
	                    break;
	                case 2:
	                    Log.d(TAG, "Connecting");
	                    break;
	                case 0:
	                	Log.d(TAG, "None");
	                    break;
	                }
	                break;
	            case 3:
	                byte[] writeBuf = (byte[]) msg.obj;
	                // construct a string from the buffer
	                String writeMessage = new String(writeBuf);
	                Log.d(TAG, writeMessage);
	                break;
	            case 2: // data received from the analyser
	                byte[] readBuf = (byte[]) msg.obj;
	                // construct a string from the valid bytes in the buffer
	                String readMessage = new String(readBuf, 0, readBuf.length);
	                Log.d(TAG, readMessage);
	                try
	                {
	                	// If parsing, the serial number lookup or the write throws, the catch
	                	// block below shows a single toast and the form is left unchanged.
	                	Component result = Loader.parseXML(readMessage);
	                	// 3 is the same state that the connection-state case logs as "Connected".
	                	// In any other state the parsed data is discarded and nothing is written
	                	// back.
	                	if ( helper.mBTFormService.getState() != 3 )
	                		Toast.makeText(helper.jobForm, "You are not connected to a device", Toast.LENGTH_SHORT).show();
	                	else
	                	{
		                	// Need to send response back to FGA to acknowledge receipt of results
		                	String serialNo = (String) result.getChild().getAttribute("serial_number");
		                	Log.d(TAG, "Serial no = "  + serialNo);
		                	// The acknowledgement echoes the serial number from the first child of
		                	// the parsed message into RESPONSE's serial_number attribute.
		                	byte[] response = String.format(RESPONSE, serialNo).getBytes();
		        			helper.mBTFormService.write(response);
		        			// now configure the form controls
		        			helper.configureFormControls(result);
	                	}
	                }
	                catch(Exception e)
	                {
	                	Toast.makeText(helper.jobForm, "Problem parsing data", Toast.LENGTH_SHORT).show();
	                }
	                break;
	            case 4:
	                Log.d(TAG, "Paired");
	                break;
	            case 5:
	            	Toast.makeText(helper.jobForm, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
	                break;
	            }
        }
	}
	
	/**
	 * Acknowledgement template whose single %s receives the serial number read from the analyser's
	 * own message.
	 */
	private static final String RESPONSE = 
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<!DOCTYPE FT_Message SYSTEM \"FT_Message.dtd\">" +
			"<FT_Message>" +
			"      <Response result=\"ACK\" instrument=\"FGA\" serial_number=\"%s\"/>" +
			"</FT_Message>";
	
	/**
	 * Collects the analyser values whose attribute names match the names in the top form's
	 * "fields" list. When the message contains neither a Flue_log_i200 nor a Temperature_log
	 * child, the form is left unchanged.
	 */
	private void configureFormControls(Component xmlData) {
		// The form stack is read with peek, so only the form on top receives the values.
		if (jobForm.forms.size() == 0) {
			Log.e(TAG, "Form Stack Empty!");
			return;
		}
		Component form = jobForm.forms.peek();
		@SuppressWarnings("unchecked")
		ArrayList<Component> fields = (ArrayList<Component>) form.getAttribute("fields");

		// The map is keyed by control name. serial_number and calibration_due are added first, but
		// they reach a control only if updateData finds a bound control with that name.
		Map<String, Object> xmlMap = new HashMap<String, Object>();
		try 
		{
			Component i200  = xmlData.getChild();
			xmlMap.put("serial_number", (String) i200.getAttribute("serial_number"));
			String calibrationDue = (String) i200.getAttribute("calibration_due");
			if (calibrationDue != null)
				xmlMap.put("calibration_due", calibrationDue);
			
			Object attrValue = null;
			String attrName = null;
			// The Flue_log_i200 child takes priority. The Temperature_log child is read only when
			// no flue log is present.
			Component flue_log_i200 = xmlData.findChildByType("Flue_log_i200");
			if (flue_log_i200 != null) 
			{
				if (flue_log_i200.getType().equals("Flue_log_i200")) 
				{
					for (int i = 0; i < fields.size(); i++) 
					{
						attrName = (String) fields.get(i).getAttribute("name");
						attrValue = flue_log_i200.getAttribute(attrName);
						if (attrValue != null) 
						{
							Log.d(TAG, attrName + " -> " + attrValue);
							xmlMap.put(attrName, attrValue);
						}
					}
					// fetch the boiler settings held in the flue log's child
					Component boilerSettings = flue_log_i200.getChild();			
					// This second pass runs after the flue log pass, so a name present in both
					// overwrites the earlier value. For example, if co2 is "9.1" on the flue log
					// and "8.7" in the boiler settings, the map keeps "8.7".
					for (int i = 0; i < fields.size(); i++) 
					{
						attrName = (String) fields.get(i).getAttribute("name");
						attrValue = boilerSettings.getAttribute(attrName);
						if (attrValue != null) 
						{
							Log.d(TAG, attrName + " -> " + attrValue);
							xmlMap.put(attrName, attrValue);
						}
					}
					// updateData is reached only when one of the two log types was found;
					// otherwise the map is built and then dropped.
					updateData(xmlMap);
				}
			} 
			else 
			{
				Component temperatureLog = xmlData.findChildByType("Temperature_log");
				if (temperatureLog != null) 
				{
					if (temperatureLog.getType().equals("Temperature_log")) 
					{
						for (int i = 0; i < fields.size(); i++) 
						{
							attrName = (String) fields.get(i).getAttribute("name");
							attrValue = temperatureLog.getAttribute(attrName);
							if (attrValue != null) 
							{
								Log.d(TAG, attrName + " -> " + attrValue);
								xmlMap.put(attrName, attrValue);
							}
						}
						updateData(xmlMap);
					}
				}
			}
		} 
		catch (Exception e) 
		{
			// Any failure while reading the XML leaves the form unchanged, because updateData is
			// called only at the end of each branch.
			Log.e(TAG, "ERROR paring xmlData or setting of form controls: " + e.getMessage(), e);
		}
	}

	/**
	 * Writes the map values into the top form's controls. Any exception is logged and stops the
	 * remaining controls from being set.
	 */
	private void updateData(Map<String, Object> xmlMap) {
		try {
			if (jobForm.forms.size() == 0) {
				Log.e(TAG, "Form Stack Empty!");
				return;
			}
			Component form = jobForm.forms.peek();
			ArrayList<Component> list = new ArrayList<Component>();
			// Gathers every descendant that has a name attribute, so controls nested in pages or
			// panels are reached as well.
			findDescByAttribute(form, "name", list);
			for (int i = 0; i < list.size(); i++) 
			{
				Component target = list.get(i);
				String type = target.getType();
				// Containers and static controls are skipped, because they hold no value that the
				// analyser data could fill.
				if (type.equals("form") || type.equals("page") || type.equals("panel") || type.equals("button") || 
						type.equals("label") || type.equals("table")) 
				{
					continue;
				}
				String bind = (String) target.getAttribute("bind"); // fields may exist that aren't bound to the DB
				// A control whose bind attribute is absent counts as bound. Only an explicit value
				// other than "true" excludes it.
				if ( bind == null || bind.equals("true") ) // control is meant to be bound to DB
					if ((View) target.getData() != null) {
						String attrName = (String) target.getAttribute("name");
						// The map value is cast to String, so it must be a String for
						// setControlValue to receive it.
						String value = (String) xmlMap.get(attrName);
						if (value != null) 
						{
							Log.d(TAG, attrName + " -> " + value);
							setControlValue(target, value);
						}
					}
			}
		} 
		catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}		
	}
}
