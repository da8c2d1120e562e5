/*
 * Drives the PL2303Driver at one baud rate, chosen by index when the channel is constructed.
 * connect checks USB host support and enumerates the device, open sets the rate and probes the
 * adapter once, and read polls the driver until data arrives or the inherited timeout passes.
 * After close ends and drops the driver, reads return null and writes return -1.
 */
package com.norledor.forscancore.channels;

import android.content.Context;
import android.hardware.usb.UsbManager;

import tw.com.prolific.driver.pl2303.PL2303Driver;

/**
 * Channel to the adapter over a Prolific PL2303 USB bridge
 * 
 */
public class ProlificChannel extends BaseChannel {

	static final int[] baudrates = new int[]{38400, 115200, 9600};
	PL2303Driver usbDriver = null;
	int baudrate;

	/**
	 * @param baudIndex 0: 38400, 1: 115200, 2: 9600
	 */
	public ProlificChannel(int baudIndex) {
		// An index outside 0..2 throws ArrayIndexOutOfBoundsException here.
		baudrate = baudrates[baudIndex];
		logTag = "PLChannel";
	}

	/**
	 * Function to connect Android device to the Prolific USB bridge
	 * @param context Application context
	 * @return status
	 */
	public int connect(Context context) {
		usbDriver = new PL2303Driver((UsbManager) context.getSystemService(Context.USB_SERVICE), context, "com.norledor.forscancore.USB_PERMISSION");
		if (!usbDriver.isFeatureSupported()) {
			log("No Support USB host API");
			usbDriver = null;
			return -4;
		}
		if (!usbDriver.enumerate()) {
			log("Unable to enumerate Prolific device");
			return -1;
		}
		return 1;
	}

	@Override
	public int open() {
		// Fails when connect did not succeed or the driver rejects the rate; unlike the other USB
		// channel, no other rates are tried.
		if (usbDriver == null || !usbDriver.setBaudRate(baudrate)) {
			log("Prolific device is not initialized");
			return -1;
		}
		log("Baudrate " + baudrate);
		return probeAdapter(true) ? 1 : -1;
	}

	@Override
	public int write(byte[] data, int len) {
		if (usbDriver == null) {
			log("Prolific device is not initialized");
			return -1;
		}
		return usbDriver.write(data, len);
	}

	@Override
	public byte[] read(int maxLen) {
		if (usbDriver == null) {
			return null;
		}
		if ((buffer == null) || (buffer.length != maxLen)) {
			buffer = new byte[maxLen];
		}
		int len = 0;
		long ts = System.currentTimeMillis();
		// Polls every 2 ms, so a timeout of 100 ms allows about 50 attempts before null is
		// returned; the assignment in the condition keeps the last read length for the check
		// below.
		while ((len = usbDriver.read(buffer)) < 1 && (System.currentTimeMillis() - ts) < timeout) {
			try {
				Thread.sleep(2);
			} catch (Exception e) {
			}
		}
		return len < 1 ? null : withLength(buffer, len);
	}

	@Override
	public void close() {
		if (usbDriver != null) {
			usbDriver.end();
			usbDriver = null;
		}
	}
}
