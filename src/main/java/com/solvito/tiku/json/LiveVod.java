/*
 * The download state of one recording; both fields start empty, not null.
 */
package com.solvito.tiku.json;

public class LiveVod {
	public String status = "";
	public String localPath = "";
}
