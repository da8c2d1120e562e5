/*
 * Holds one log line, with the severity number that LogAdapter uses to pick its icon.
 */
package com.norledor.forscancore.model;

public class LogEntry {

	public int severity;
	public String message;
}
