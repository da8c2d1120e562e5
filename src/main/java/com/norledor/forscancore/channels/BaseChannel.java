package com.norledor.forscancore.channels;

import android.util.Log;

import com.norledor.forscancore.FSBaseActivity;
import com.norledor.forscancore.model.FSModelController;

/**
 * Base class to provide control channel interface to the vehicle
 * 
 */
public class BaseChannel {
	final String tag = "ExtChannel";
	int timeout = 5000;
	String logTag = "ExtChannel";
	protected byte[] buffer = null;


	/**
	 * Open channel
	 * 
	 * @return 1 on success or a negative error code
	 */
	public int open() {
		return -4;
	}

	/**
	 * Close channel
	 */
	public void close() {

		return;
	}

	/**
	 * Reset channel
	 */
	public void reset() {
		return;
	}

	/**
	 * Send data to the device
	 * 
	 * @param data
	 *            - Data to be written
	 * @param len
	 *            - Size of above data
	 * @return Number of written bytes
	 */
	public int write(byte[] data, int len) {
		return -4;
	}

	/**
	 * Read data from the device
	 * 
	 * @param maxLen
	 *            - Size of the expected data
	 * @return Array of read bytes, actual size stored in the first to bytes
	 */
	public byte[] read(int maxLen) {
		return null;
	}

	/**
	 * Control channel
	 * 
	 * @param mode
	 *            - control operation
	 * @return 1 on success or a negative error code
	 */
	public int control(int mode) {
		return -4;
	}

	/**
	 * Log message to the report
	 * 
	 * @param msg
	 *            - Message string
	 */
	protected void log(String msg) {
		Log.d("FSLITE_LOG_TAG", msg);
		FSModelController mc = FSBaseActivity.getModelController();
		if (mc != null) {
			mc.writeLog(logTag, msg);
		}
	}

	/**
	 * Check is this adapter classic ELM327
	 * @param checkPrompt - If true waits for the prompt to become ready
	 * @return true if the answer looks like an ELM327 adapter
	 */
	protected boolean probeAdapter(boolean checkPrompt) {

		String cmd = "ATI\r";
		int len = cmd.length();
		write(cmd.getBytes(),len);
		int origTimeout = timeout;
		timeout = 1000;
		byte[] b = read(100);
		long ts = System.currentTimeMillis();
		String strVal = "";
		while (((b == null) || (b[b.length-1] != '>'))
				&& ((System.currentTimeMillis() - ts) < timeout)) {
			if (b != null) {
				strVal += new String(b,2,b.length-2);
			}
			b = read(100);
		}
		
		if (b != null) {
			strVal += new String(b,2,b.length-2);
		}
		timeout = origTimeout;
		log("Answer " + strVal);
		if (checkPrompt && (strVal.contains(">"))) {
				return probeAdapter(false);
		}
		return ((strVal.contains("ATI")) || (strVal.contains("ELM")));
	}

	protected byte[] frame(String str) {
		String msg = "\r" + str + "\r\r>";
		return withLength(msg.getBytes(), msg.length());
	}

	/**
	 * Read result: the first len bytes of data after their 2-byte length
	 */
	protected byte[] withLength(byte[] data, int len) {
		byte[] b = new byte[len + 2];
		b[0] = (byte) (len >> 8);
		b[1] = (byte) (len & 0xff);
		System.arraycopy(data, 0, b, 2, len);
		return b;
	}

	/**
	 * Sets timeout for read operations
	 * @param timeout
	 */
	public void setTimeout(int timeout){
	    this.timeout = timeout;
	}

}
