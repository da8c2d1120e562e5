/*
 * Connects to the adapter over a Bluetooth RFCOMM socket and moves raw bytes through its streams.
 * open() picks a connection strategy by protocolType; each successful strategy leaves socket, both
 * streams, a new Watchdog and a started MonitorThread in place, and close() nulls them all. read()
 * arms the watchdog while it waits and reads, and the monitor closes the socket when the watchdog
 * goes untouched too long, so a blocked read throws instead of hanging.
 */
package com.norledor.forscancore.channels;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Provides interface to Bluetooth class adapter
 * 
 */
public class BluetoothChannel extends BaseChannel {

	final String tag2 = "BTChannel";
	BluetoothDevice device = null;
	BluetoothSocket socket = null;
	InputStream inputStream = null;
	OutputStream outputStream = null;
	MonitorThread monitor = null;
	Watchdog watchdog = null;
	int protocolType;

	public BluetoothChannel(BluetoothDevice btDevice, int type) {
		device = btDevice;
		protocolType = type;
		logTag = tag2;
	}

	/**
	 * Gets the hidden createInsecureRfcommSocket method by reflection and uses it for the given
	 * channel number. Returns 1 on success; any failure is logged, close() clears the partial
	 * state and -1 is returned.
	 */
	private int openChannel(int channel) {
		Method m;
		try {
			m = device.getClass().getMethod("createInsecureRfcommSocket",
					new Class[] { int.class });
			socket = (BluetoothSocket) m.invoke(device, channel);
			socket.connect();
			Thread.sleep(1000);
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			watchdog = new Watchdog();
			monitor = new MonitorThread();
			monitor.start();
		} catch (Exception e) {
			log("Channel " + channel + " failed: " + e.getMessage());
			close();
			return -1;
		}

		return 1;
	}

	@Override
	public int open() {

		// A protocolType other than 10 or 11 leaves -1; the do/while(false) is just a block that
		// break can leave.
		int rv = -1;
		do {
			// Type 11: reflective RFCOMM socket
			if (protocolType == 11) {
				rv = openReflective();
				break;
			}
			// Type 10: serial port service record
			if (protocolType == 10) {
				rv = openService();
				break;
			}
		} while (false);
		return rv;
	}

	@Override
	public int write(byte[] data, int len) {

		// Before open(), after close() or after the monitor has killed the socket, this fails at
		// once with -1.
		if (outputStream == null || socket == null) {
			return -1;
		}
		try {
			outputStream.write(data, 0, len);
			return len;
		} catch (Exception e) {
			log("Write attempt failed: " + e.getMessage());
		}
		return -1;
	}

	@Override
	public byte[] read(int maxLen) {

		String msg = "Read unexpected exit";
		do {
			if (inputStream == null || socket == null || maxLen <= 0) {
				msg = "Input stream is null or len <=0 ";
				break;
			}
			if (buffer == null || buffer.length != maxLen) {
				buffer = new byte[maxLen];
			}
			try {
				watchdog.touch();
				long avail = inputStream.available();
				long startTime = System.nanoTime() / 1000000;
				// Polls available() until a byte arrives or timeout ms pass; with the default of
				// 5000, a silent adapter gives null after about five seconds.
				while ((avail < 1)) {
					if (((System.nanoTime() / 1000000) - startTime) < timeout) {
						watchdog.touch();
						Thread.sleep(0);
						avail = inputStream.available();
					} else {
						break;
					}
				}
				watchdog.touch();
				if (avail < 1) {
					watchdog.clear();
					return null;
				}
				// This read may block; if it blocks for more than 2000 ms the monitor closes the
				// socket, and the exception lands in the catch below.
				int len = inputStream.read(buffer, 0, maxLen);
				watchdog.clear();
				if (len < 0) {
					return frame("SOCKET_EOF");
				}
				// The length comes first as two big-endian bytes: reading the 3 bytes "OK>" gives
				// {0, 3, 'O', 'K', '>'}.
				return withLength(buffer, len);
			} catch (Exception e) {
				log("Read attempt failed: " + e.getMessage());
			}
		} while (false);
		log(msg);
		return null;
	}

	/**
	 * Open the socket via the serial port service record, falling back to
	 * the insecure and the reflective methods
	 * @return channel status
	 */
	public int openService() {
		log("Open type 0");
		int rv = 1;
		int tmpCh = 1;

		// getUuids exists only from API 15, the lowest level this check admits; the UUIDs are only
		// logged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ParcelUuid uuids[] = device.getUuids();
			if (uuids != null) {
				for (int i = 0; i < uuids.length; i++) {
					log("UUID " + i + ": " + uuids[i].getUuid());
				}
			}
		}

		try {
			socket = device.createRfcommSocketToServiceRecord(UUID
					.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			socket.connect();
			Thread.sleep(1000);
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			watchdog = new Watchdog();
			monitor = new MonitorThread();
			monitor.start();
		} catch (Exception e) {
			log("Service failed: " + e.getMessage());
			log("Trying insecure method");
			try {
				socket = device
						.createInsecureRfcommSocketToServiceRecord(UUID
								.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				socket.connect();
				Thread.sleep(1000);
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
				watchdog = new Watchdog();
				monitor = new MonitorThread();
				monitor.start();
			} catch (Exception e2) {
				log("Insecure method failed: " + e2.getMessage());
				log("Trying alternative method");
				Method m;
				try{
					m = device.getClass().getMethod("createRfcommSocket",
						new Class[] { int.class });
					// Last fallback, on fixed channel 1; only its failure closes the channel and
					// gives -1.
					socket = (BluetoothSocket) m.invoke(device, tmpCh);
					socket.connect();
					Thread.sleep(1000);
					inputStream = socket.getInputStream();
					outputStream = socket.getOutputStream();
					watchdog = new Watchdog();
					monitor = new MonitorThread();
					monitor.start();
					
				} catch (Exception e3) {
					log("Alternative method failed: " + e3.getMessage());
					close();
					rv = -1;				
				}
			}
		}
		return rv;
	}
	/**
	 * Support function for the reflective way to create socket
	 * @return channel status
	 */
	public int openReflective()
	{
		log("Open type 1");
		
		if((socket != null) && (socket.isConnected()))
			return 1;
		
		int rv = -1;
		// Channels are tried in the order 16, then 1: if 16 fails there is a one-second pause,
		// then 1 succeeds and the result is 1. No pause follows the last attempt.
		int[] channels = new int[2];
		channels[0] = 16;
		channels[1] = 1;

		for (int i = 0; i < channels.length; i++) {
			int res = openChannel(channels[i]);
			if (res == 1){
				rv = 1;
				break;
			}
			if(i < (channels.length-1)){
				try {
					Thread.sleep(1000);
				} catch (Exception ee) {

				}
				log("Sleep between attempts ");
			}
		}

		return rv;
	}
	
	@Override
	public void close() {
		log("Socket closed");
		// An exception from any close ends this sequence early; the fields are nulled regardless,
		// so the next open starts from null fields.
		try {

			if (outputStream != null) {
				outputStream.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			if (socket != null) {
				socket.close();
			}
			if (monitor != null) {
				monitor.requestStop();
			}
		} catch (Exception e) {

		}
		monitor = null;
		outputStream = null;
		inputStream = null;
		socket = null;
		watchdog = null;
		return;
	}

	/**
	 * Closes the socket when a read hangs longer than the watchdog allows
	 */
	class MonitorThread extends Thread {
		boolean stopRequested = false;

		void requestStop() {
			stopRequested = true;
			interrupt();
		}

		public void run() {

			int expTimeout = 2000;
			log("Monitor started");
			while (true) {
				if (stopRequested == true) {
					break;
				}
				try {
					// Checks every 50 ms against a 2000 ms limit; once the socket is killed and
					// nulled, read and write fail until the channel is reopened.
					if (watchdog.isExpired(expTimeout)) {
						log("Monitor is killing socket");
						socket.close();
						socket = null;
						break;
					}
					sleep(50);
				} catch (Exception e) {
					log("Monitor exception: " + e.getMessage());
					break;
				}
			}
			log("Monitor stopped");
		}
	}

	class Watchdog {
		boolean active = false;
		long lastTouch = 0;

		public void touch() {
			synchronized (this) {
				active = true;
				lastTouch = System.currentTimeMillis();
			}
		}

		public boolean isExpired(int expTimeout) {
			synchronized (this) {
				// Expired only while armed and more than expTimeout ms past the last touch:
				// touched at 0 and checked at 2001 with a limit of 2000 gives true, while a check
				// at 2000 gives false.
				if (active && ((System.currentTimeMillis() - lastTouch) > expTimeout)) {
					return true;
				}
				return false;
			}
		}

		/**
		 * Disarming keeps the idle time between reads from counting as a hang.
		 */
		public void clear() {
			synchronized (this) {
				active = false;
				lastTouch = 0;
			}
		}
	}
}
