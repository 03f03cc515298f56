/*
 * Lists each Bluetooth device once, by address, starting with the bonded devices and then adding
 * those found by a scan started from the Scan button. mAddresses runs parallel to the adapter's
 * display strings, so a tapped position maps to its address, which is returned with RESULT_OK.
 * Leaving any other way returns RESULT_CANCELED. The discovery receiver is registered on the first
 * scan and unregistered in onDestroy.
 */
package com.selretro.workforce.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.selretro.workforce.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices, and those a scan finds, and returns the chosen one's address
 * as EXTRA_DEVICE_ADDRESS.
 */
@SuppressLint("MissingPermission")
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mDevicesAdapter;
	/**
	 * Kept in the same order as mDevicesAdapter's entries, and addDevice is the only code that
	 * adds to either, so list position i is address i here.
	 */
	private final List<String> mAddresses = new ArrayList<String>();
	private boolean mRegistered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set first, so going back or any exit other than picking a device reports cancelled.
		setResult(Activity.RESULT_CANCELED);

		mDevicesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(mDevicesAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A scan that is still running is stopped before the address is returned.
				if (mBtAdapter != null) mBtAdapter.cancelDiscovery();
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, mAddresses.get(position));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		Button scan = (Button) findViewById(R.id.btnScan);
		scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled until ACTION_DISCOVERY_FINISHED enables it again, so the button starts
				// one scan at a time.
				v.setEnabled(false);
				doDiscovery();
			}
		});

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no Bluetooth adapter, the list stays empty and Scan does nothing.
		if (mBtAdapter != null) {
			for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
				addDevice(device);
			}
		}
	}

	private void addDevice(BluetoothDevice device) {
		// Devices are deduplicated by address, so a bonded device found again by the scan, or a
		// device reported twice, appears only once.
		if (mAddresses.contains(device.getAddress())) return;
		mAddresses.add(device.getAddress());
		// Shown as the name over the address on two lines; a device with no name shows "null",
		// because concatenating null gives that text.
		mDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
	}

	private void doDiscovery() {
		if (mBtAdapter == null) return;
		// mRegistered lets repeated scans share one registration and tells onDestroy whether there
		// is a receiver to unregister.
		if (!mRegistered) {
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(mReceiver, filter);
			mRegistered = true;
		}
		setTitle("Scanning for devices...");
		// A scan already in progress is cancelled and started again.
		if (mBtAdapter.isDiscovering()) mBtAdapter.cancelDiscovery();
		mBtAdapter.startDiscovery();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null) addDevice(device);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				setTitle("Select a device");
				findViewById(R.id.btnScan).setEnabled(true);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null) mBtAdapter.cancelDiscovery();
		// Unregistering only when registered avoids the IllegalArgumentException that
		// unregisterReceiver throws for a receiver that was never registered.
		if (mRegistered) unregisterReceiver(mReceiver);
	}
}
