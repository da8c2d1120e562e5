/*
 * Connects to the adapter through the FTDI manager and device objects, then moves raw bytes with
 * the same framed read result as the other channels. init() must run first: it stores the context
 * and the manager that open() requires. open() then takes the device and tries baud rates until
 * probeAdapter recognises the adapter. read, write and control refuse to work unless the device is
 * set and its e() check passes.
 */
package com.norledor.forscancore.channels;

import android.content.Context;

import com.b.a.b_2;
import com.b.a.d;

/**
 * Channel to the adapter over an FTDI USB device
 * 
 */
public class FtdiChannel extends BaseChannel {

	/**
	 * Static, so the one manager created by init() is shared by every instance.
	 */
	private static b_2 ftdiManager = null;
	private Context context = null;
	private d ftdiDevice = null;

	@Override
	public int open() {

		int rv = -4;
		do {
			if ((context == null) || (ftdiManager == null)){
				break;
			}
			if(ftdiDevice != null){
				// Assume that device is already open;
				rv = 1;
				break;
			}
			long ts = System.currentTimeMillis();
			int num = 0;
			// Retries the b(context) call once a second until it returns at least 1, for about ten
			// seconds; a result still below 1 ends open with -4.
			while (true) {
				num = ftdiManager.b(context);
				if(num < 1){
					if((System.currentTimeMillis() - ts) < 10000){
						try{
							Thread.sleep(1000);
						}catch(Exception e){							
						}
					}else{
						break;
					}
				}else{
					break;
				}
			}
			if (num < 1) {
				log("No FTDI devices are available");
				break;
			}
			ftdiDevice = ftdiManager.a(context, 0);
			if(!((ftdiDevice != null) && (ftdiDevice.e()))){
				log("Unable to open device");			
				close();
				rv = -1;
				break;				
			}
			ftdiDevice.i();
			
			boolean foundConfig = false;
			// Rates are tried in this order, and the first one where probeAdapter(true) succeeds
			// is kept; if none succeeds, the device is closed and open returns -1.
			int[] baudrates = new int[]{38400, 115200, 2000000, 9600, 500000};
			for (int i = 0; i < baudrates.length; i++) {
				log("Trying baudrate " + baudrates[i]);
				ftdiDevice.a(baudrates[i]);
				if (probeAdapter(true) == true) {
					foundConfig = true;
					break;				
				}
			}
			if (foundConfig) {
				rv = 1;
				break;
			}
			log("Unable to initialize FTDI device");
			close();
			rv = -1;
			break;
		} while (false);

		return rv;
	}

	/**
	 * Initialize function for factory method
	 * @param context - Application context
	 * @return - status
	 */
	public int init(Context context){
		int rv = -4;
		this.context = context;
		do{
			try{
				ftdiManager = b_2.a(context);
				rv = 1;
			}catch (b_2.a_2 e){
				log("Unable to create instance: " + e.getMessage());
				break;
			}
			
		}while(false);
		return rv;
	}
	
	@Override
	public int write(byte[] data, int len) {

		int rv = -1;
		
		do {

			if ((ftdiDevice == null) || (!ftdiDevice.e())) {
				log("FTDI device is not initialized or not opened");
				break;
			}
			
			int wrLen = ftdiDevice.b(data, len);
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
			if ((ftdiDevice == null) || (!ftdiDevice.e())) {
				log("FTDI device is not initialized or not opened");
				break;
			}
			if (buffer == null || ((buffer.length != maxLen))) {
				buffer = new byte[maxLen];
			}

			int len = 0;
			long ts = System.currentTimeMillis();
			while (true) {
					len = ftdiDevice.h();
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
			} else if (len >= maxLen) {
				len = maxLen;
			}
			byte[] b = null;
			len = ftdiDevice.a(buffer, len);
			if(len < 0){
				b = frame("SOCKET_EOF");
			}else{
				b = withLength(buffer, len);
			}
			rv = b;
		} while (false);
		return rv;
	}

	@Override
	public int control(int mode) {
		int rv = -1;
		do{
			if((ftdiDevice == null)||(!ftdiDevice.e())){
				log("USB device is not initialized or not connected");
				break;
			}
			// Mode 0 calls j(); every other mode calls i(), the same call open() makes after
			// opening.
			if(mode == 0){
				ftdiDevice.j();
			}else{
				ftdiDevice.i();
			}
			rv = 1;
		}while(false);
		return rv;
	}

	@Override
	public void close() {
		// Only the device is dropped; the manager and context stay, so open() can run again
		// without init().
		if(ftdiDevice != null){
			ftdiDevice.f();
			ftdiDevice = null;
		}
		return;
	}
}
