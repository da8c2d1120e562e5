/*
 * Plain holder for one diagnostic trouble code row, with the module it came from.
 */
package com.norledor.forscancore.model;

public class DtcItem {

	public String dtcCode;
	public String dtcText;
	public String dtcStatus;
	public String moduleId;
	public String moduleName;

}
