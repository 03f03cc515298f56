/*
 * Finds, connects to and reads a gas analyser over Bluetooth LE, driving the screen's buttons and
 * messages through a KaneCallback. startScan checks the adapter, drops any earlier link, arms a
 * timeout on the main looper and scans. The first device whose name has the prefix is connected,
 * its services are discovered and notifications are turned on for TX. requestData then writes one
 * request line to RX, and received gathers the notified text until "END" and hands it on as
 * KaneValues. mScanning, mGatt and mReceived are shared between these paths, and disconnect resets
 * all of them.
 */
package com.selretro.workforce.bluetooth.ble.kane;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Reads a Kane gas analyser over Bluetooth LE: startScan looks for a device whose name starts
 * with "KANE" and connects to it, requestData writes the form's data type as one line to the
 * analyser, and the text it notifies back, up to a line "END", is handed on as KaneValues.
 * The form code names only these calls, not the analyser's own protocol, so the link is taken to
 * be the generic BLE serial (UART) service: write to RX, notifications from TX.
 */
@SuppressLint("MissingPermission")
public class KaneAnalyser {
	private static final String TAG = KaneAnalyser.class.getSimpleName();

	static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * Standard client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
	 * to it makes the device push TX changes.
	 */
	static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final String DEVICE_PREFIX = "KANE";
	/**
	 * Scan timeout in ms (10 s) for the delayed runnable posted by startScan.
	 */
	private static final long SCAN_PERIOD = 10000;
	private static final Charset ASCII = Charset.forName("US-ASCII");

	private final Context mContext;
	private final String mDataType;
	private final KaneCallback mCallback;
	/**
	 * Used only for the scan timeout; disconnect clears every pending runnable on it.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BluetoothLeScanner mScanner;
	private BluetoothGatt mGatt;
	/**
	 * True from startScan until stopScan or a scan failure; the timeout and onScanResult both test
	 * it, so a match after the timeout, or a second match, is ignored.
	 */
	private boolean mScanning = false;
	/**
	 * Text from several notifications can build up here; requestData and each "END" clear it.
	 */
	private final StringBuilder mReceived = new StringBuilder();

	public KaneAnalyser(Context context, String dataType, KaneCallback callback) {
		mContext = context;
		mDataType = dataType;
		mCallback = callback;
	}

	public void startScan() {
		BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
		if (adapter == null || !adapter.isEnabled()) {
			mCallback.show("Bluetooth is not enabled");
			return;
		}
		// Stops any running scan, cancels its timeout and closes an old GATT link, so at most one
		// of each is live.
		disconnect();
		mScanner = adapter.getBluetoothLeScanner();
		if (mScanner == null) {
			mCallback.show("Bluetooth LE is not available");
			return;
		}
		mCallback.disableButton(true, "Scanning");
		mScanning = true;
		// Does nothing once a device was found, because stopScan has already set mScanning to
		// false.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mScanning) {
					stopScan();
					mCallback.show("No analyser found");
					mCallback.enableButton(true, "Connect");
				}
			}
		}, SCAN_PERIOD);
		mScanner.startScan(mScanCallback);
	}

	private void stopScan() {
		if (mScanning && mScanner != null) {
			mScanner.stopScan(mScanCallback);
		}
		mScanning = false;
		mCallback.scanStopped();
	}

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			String name = device.getName();
			// The name is upper-cased before the prefix test, so a lower-case name with the prefix
			// matches too; devices advertising no name are skipped.
			if (mScanning && name != null && name.toUpperCase().startsWith(DEVICE_PREFIX)) {
				// Stopping first flips mScanning, so later scan results cannot start a second
				// connection.
				stopScan();
				mCallback.disableButton(true, "Connecting");
				mGatt = device.connectGatt(mContext, false, mGattCallback);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			mScanning = false;
			mCallback.scanStopped();
			mCallback.show("Scan failed " + errorCode);
			mCallback.enableButton(true, "Connect");
		}
	};

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Service discovery can only run on a connected link; its result arrives in
			// onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				gatt.close();
				// Only the current link is cleared, so a late disconnect from an older GATT cannot
				// null a newer one.
				if (gatt == mGatt) mGatt = null;
				mCallback.enableButton(true, "Connect");
				mCallback.disableButton(false, "Request Data");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(SERVICE);
			BluetoothGattCharacteristic tx = service != null ? service.getCharacteristic(TX) : null;
			// Disconnecting here leads to STATE_DISCONNECTED, which closes the link and resets the
			// buttons.
			if (status != BluetoothGatt.GATT_SUCCESS || tx == null) {
				mCallback.show("Device is not a Kane analyser");
				gatt.disconnect();
				return;
			}
			// Turns on local delivery of TX notifications; the descriptor write asks the device
			// itself to send them.
			gatt.setCharacteristicNotification(tx, true);
			BluetoothGattDescriptor config = tx.getDescriptor(CLIENT_CONFIG);
			if (config != null) {
				config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(config);
			}
			mCallback.show("Analyser Connected");
			mCallback.disableButton(true, "Connected");
			mCallback.enableButton(false, "Request Data");
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (!TX.equals(characteristic.getUuid())) return;
			received(characteristic.getValue());
		}
	};

	/** Collects notified text; a line "END" closes one set of readings. */
	void received(byte[] bytes) {
		if (bytes == null) return;
		mReceived.append(new String(bytes, ASCII));
		// "END" is searched in the whole buffer, so it may span notifications: "O2=5\nEN" then
		// "D\n" gives end 5 and KaneValues gets "O2=5\n".
		int end = mReceived.indexOf("END");
		if (end >= 0) {
			KaneValues values = new KaneValues(mReceived.substring(0, end));
			// The whole buffer is cleared, including any text that came after "END".
			mReceived.setLength(0);
			mCallback.setData(values);
			mCallback.enableButton(false, "Request Data");
		}
	}

	public void requestData() {
		// Looked up on each call; null before any connection or after disconnect, which gives the
		// "not connected" message.
		BluetoothGattService service = mGatt != null ? mGatt.getService(SERVICE) : null;
		BluetoothGattCharacteristic rx = service != null ? service.getCharacteristic(RX) : null;
		if (rx == null) {
			mCallback.show("You are not connected to a device");
			return;
		}
		mReceived.setLength(0);
		mCallback.disableButton(false, "Requesting");
		// A null data type sends "ALL"; "O2" is sent as the bytes of "O2\n".
		rx.setValue(((mDataType != null ? mDataType : "ALL") + "\n").getBytes(ASCII));
		// false means the write was not started, so no reply will come and the request button is
		// enabled again.
		if (!mGatt.writeCharacteristic(rx)) {
			Log.e(TAG, "Request not written");
			mCallback.show("Request failed");
			mCallback.enableButton(false, "Request Data");
		}
	}

	public void disconnect() {
		mHandler.removeCallbacksAndMessages(null);
		if (mScanning) stopScan();
		if (mGatt != null) {
			mGatt.disconnect();
			mGatt.close();
			// Nulled so requestData reports no connection until startScan connects again.
			mGatt = null;
		}
	}
}
