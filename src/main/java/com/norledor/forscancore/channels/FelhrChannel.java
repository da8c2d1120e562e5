/*
 * connect opens the first USB-serial device the library finds, and open then tries a fixed list of
 * baud rates until probeAdapter reports an answering adapter. Reads and writes are synchronous
 * calls bounded by the inherited timeout. close releases the device, so a new connect is needed
 * afterwards.
 */
package com.norledor.forscancore.channels;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;

/**
 * Channel to the adapter over any USB-serial bridge ("USB Universal")
 * 
 */
public class FelhrChannel extends BaseChannel {

	UsbSerialDevice serial = null;

	public FelhrChannel() {
		logTag = "USBChannel";
	}

	/**
	 * Function to connect Android device to the first USB-serial bridge
	 * @param context Application context
	 * @return status
	 */
	public int connect(Context context) {
		serial = UsbSerialDevice.createUsbSerialDevice((UsbManager) context.getSystemService(Context.USB_SERVICE));
		if (serial == null) {
			log("No USB serial device");
			return -4;
		}
		return 1;
	}

	@Override
	public int open() {
		if (serial == null || !serial.syncOpen()) {
			log("Unable to open USB serial device");
			return -1;
		}
		// Rates are tried in this order and the first successful probe keeps its rate; if all four
		// fail, open returns -1.
		int[] baudrates = new int[]{38400, 115200, 9600, 500000};
		for (int i = 0; i < baudrates.length; i++) {
			log("Trying baudrate " + baudrates[i]);
			serial.setBaudRate(baudrates[i]);
			if (probeAdapter(true)) {
				return 1;
			}
		}
		log("Unable to initialize USB serial device");
		return -1;
	}

	@Override
	public int write(byte[] data, int len) {
		if (serial == null) {
			log("USB serial device is not open");
			return -1;
		}
		// Only the first len bytes are sent, so data may be longer than len.
		byte[] out = new byte[len];
		System.arraycopy(data, 0, out, 0, len);
		return serial.syncWrite(out, timeout);
	}

	@Override
	public byte[] read(int maxLen) {
		if (serial == null) {
			return null;
		}
		if ((buffer == null) || (buffer.length != maxLen)) {
			buffer = new byte[maxLen];
		}
		int len = serial.syncRead(buffer, timeout);
		// A result below 1, meaning a timeout or an error, gives null; otherwise withLength trims
		// the reused buffer to the bytes read.
		return len < 1 ? null : withLength(buffer, len);
	}

	@Override
	public void close() {
		if (serial != null) {
			serial.syncClose();
			serial = null;
		}
	}
}
