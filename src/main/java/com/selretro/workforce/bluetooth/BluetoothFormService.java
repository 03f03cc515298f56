/*
 * connectDevice cancels any current threads and starts a ConnectThread. On success that thread
 * passes the socket to connected, which starts a ConnectedThread that reads until the stream ends.
 * A failure on either thread goes through connectionEnded, which resets the state and shows one
 * toast. The thread fields and mState are guarded by this object's lock, and write takes the
 * thread under the lock but writes outside it, so the lock is not held during a blocking write.
 */
package com.selretro.workforce.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial (RFCOMM) link to a paired Bluetooth form device. It reports to the handler: what 1 a
 * state change (arg1: 0 none, 2 connecting, 3 connected), 2 one whole message read (obj: bytes,
 * up to and with the closing FT_Message tag), 3 bytes written (obj), 4 the device connected to,
 * 5 a message for the user (data "toast").
 */
@SuppressLint("MissingPermission")
public class BluetoothFormService {
	private static final String TAG = BluetoothFormService.class.getSimpleName();
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String MESSAGE_END = "</FT_Message>";

	static final int STATE_NONE = 0;
	static final int STATE_CONNECTING = 2;
	static final int STATE_CONNECTED = 3;

	private final Handler mHandler;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = STATE_NONE;

	public BluetoothFormService(Context context, Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		// Every state change reaches the handler as what 1, with arg1 set to the new state.
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	public synchronized void connectDevice(BluetoothDevice device) {
		// Cancelling first closes any open socket before a new connection attempt begins.
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		// The device name is sent before the state change, so the handler learns the device before
		// it sees STATE_CONNECTED.
		mHandler.obtainMessage(4, device.getName()).sendToTarget();
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			// Data written while not connected is dropped, and no message goes to the handler.
			if (mState != STATE_CONNECTED) return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void toast(String text) {
		Message msg = mHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("toast", text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private synchronized void connectionEnded(String text) {
		// Returns early once the state is already none, as it is after stop, so a thread that ends
		// because stop cancelled it adds no second state message or toast.
		if (mState == STATE_NONE) return;
		mConnectThread = null;
		mConnectedThread = null;
		setState(STATE_NONE);
		toast(text);
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		@Override
		public void run() {
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT);
				mSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "Unable to connect", e);
				cancel();
				connectionEnded("Unable to connect to analyser");
				return;
			}
			// Reached only when connect returned without an exception; connected is synchronized,
			// so it does not interleave with stop or connectDevice.
			connected(mSocket, mDevice);
		}

		void cancel() {
			try {
				if (mSocket != null) mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private InputStream mIn;
		private OutputStream mOut;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
			try {
				mIn = socket.getInputStream();
				mOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "streams not available", e);
			}
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			try {
				int n;
				while ((n = mIn.read(buffer)) != -1) {
					message.write(buffer, 0, n);
					// The whole buffer is decoded again after each read, so a message split across
					// reads is found once its closing tag arrives.
					String text = message.toString("UTF-8");
					int end;
					while ((end = text.indexOf(MESSAGE_END)) >= 0) {
						// one whole message goes on; anything after it starts the next
						int cut = text.substring(0, end + MESSAGE_END.length()).getBytes("UTF-8").length;
						byte[] all = message.toByteArray();
						byte[] one = new byte[cut];
						System.arraycopy(all, 0, one, 0, cut);
						mHandler.obtainMessage(2, one.length, -1, one).sendToTarget();
						message.reset();
						// The leftover bytes after the tag stay in the buffer as the start of the
						// next message, and the inner loop checks them for another whole message.
						message.write(all, cut, all.length - cut);
						text = message.toString("UTF-8");
					}
				}
			} catch (IOException e) {
				Log.d(TAG, "connection ended", e);
			}
			// Reached at the end of the stream or on any read error, including a socket closed by
			// cancel.
			connectionEnded("Analyser connection lost");
		}

		void write(byte[] bytes) {
			try {
				mOut.write(bytes);
				// The bytes are reported to the handler as what 3 only after the write succeeds; a
				// failed write is only logged.
				mHandler.obtainMessage(3, -1, -1, bytes).sendToTarget();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		void cancel() {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}
}
