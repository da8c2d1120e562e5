/*
 * Talks to the adapter through a CH34x USB driver object. connect() must succeed before open(),
 * which sets the line parameters for each baud rate in turn until probeAdapter recognises the
 * adapter. read and write work only while the driver's d() check holds.
 */
package com.norledor.forscancore.channels;

import android.content.Context;
import android.hardware.usb.UsbManager;

import a.a.a.a_2;

/**
 * Channel to the adapter over a CH34x USB bridge
 * 
 */

public class UsbChannel extends BaseChannel {

	a_2 usbDriver = null;
	
	@Override
	public int open() {

		int rv = -1;		
		do{
			if ((usbDriver ==null) || (!usbDriver.d())) {
				break;
			}
			int[] baudrates = new int[]{38400, 115200, 9600, 500000};
			boolean foundConfig = false;
			for (int i = 0; i < baudrates.length; i++) {
				log("Trying baudrate " + baudrates[i]);
				// The first rate whose probe succeeds stays set; unlike the FTDI channel, a
				// failure here leaves the driver open and just returns -1.
				usbDriver.a(baudrates[i], (byte) 8, (byte) 1, (byte) 0, (byte) 0);
				if (probeAdapter(true) == true) {
					foundConfig = true;
					break;				
				}
			}
			if (foundConfig) {
				rv = 1;
				break;
			}
			log("Unable to initialize CH34xx device");
			break;
		}while(false);

		return rv;
	}
	
	/**
	 * Function to connect Android device to the to CH34x USB Bridge
	 * @param context Application context
	 * @return status
	 */
	
	public int connect(Context context){
		int rv = -1;
		do {
			// A new driver is built on each call; if b() is false, the driver is dropped and -4 is
			// returned.
			usbDriver = new a_2((UsbManager)context.getSystemService(Context.USB_SERVICE), context, "cn.wch.wchusbdriver.USB_PERMISSION");
			if(!usbDriver.b()){
				log("No Support USB host API");
				usbDriver= null;
				rv = -4;
				break;
			}
			// If d() already holds, enumeration is skipped and the result is 1; otherwise c() must
			// return 0 and e() must be true, and then d() is polled every 100 ms for up to timeout
			// ms.
			if(!usbDriver.d()){
		        int retval = usbDriver.c();
		        if(retval != 0){
		        	log("Unable to enumerate CH34x device, result=" + retval);
		        	break;
		        }				
				if (!usbDriver.e()) {
					log("Unable to initialize CH34x device");
					break;
				}
				long ts = System.currentTimeMillis();
				while ((System.currentTimeMillis() - ts) < timeout) {
					if (usbDriver.d()) {
						break;
					}
					try {
						Thread.sleep(100);
					} catch (Exception e) {

					}
				}
				if (!usbDriver.d()) {
					log("CH34x device is not connected");
					break;
				}
			}
			rv = 1;
		} while (false);
		return rv;
	}	
	
	@Override
	public int write(byte[] data, int len) {

		int rv = -1;
		
		do {

			if ((usbDriver == null) || (!usbDriver.d())) {
				 log("CH34xs device is not initialized or not connected");
				 break;
			}
			
			int wrLen = usbDriver.b(data, len);
			if (wrLen < 0) {
				log("Write attempt failed, res:  " + wrLen);
				break;
			}
			rv = wrLen;
		} while (false);

		return rv;
	}

	@Override
	public byte[] read(int maxLen) {

		byte[] rv = null;
		do {

			if ((usbDriver == null) || (!usbDriver.d())) {
				log("read: CH34xs device is not initialized or not connected");
				break;
			}

			if ((buffer == null) || (buffer.length != maxLen)) {
				buffer = new byte[maxLen];
			}

			int len = 0;
			long ts = System.currentTimeMillis();
			while (true) {
				// A count below 1, negative included, is treated as no data and retried every 2 ms
				// until timeout, after which null is returned; there is no SOCKET_EOF frame here.
				len = usbDriver.a(buffer, maxLen);
				if (len < 1) {
					if ((System.currentTimeMillis() - ts) < timeout) {
						try {
							Thread.sleep(2);
						} catch (Exception e) {
						}
					} else {
						break;
					}
				} else {
					break;
				}
			}

			if (len < 1) {
				break;
			}
			rv = withLength(buffer, len);
		} while (false);
		return rv;
	}

	@Override
	public void close() {
		if (usbDriver != null) {
			usbDriver.a();
			usbDriver = null;
		}
		return;
	}


}
