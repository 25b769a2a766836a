/*
 * Ids that the monitor passes to onRequestComplete after each request.
 */
package com.galretec.dev.fmydroid.fml.service;

public class FMLServiceResult {
	public int requestId;
	public int startId;
}
