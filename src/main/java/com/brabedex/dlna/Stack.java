/*
 * Process-wide setup for the library: Initialize records the log threshold and creates a shared
 * cached worker pool, and Finalize stops ControlPoint and discards the pool. The nested classes
 * are plain data holders describing devices and their icons. All state is static, so Initialize is
 * expected before other use and Finalize ends it; calling Initialize again only updates the log
 * level and reuses the pool.
 */
package com.brabedex.dlna;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Stack {
	
	/**
	 * Levels are ordered so that a higher number is more severe; log compares them numerically.
	 */
	public static final int LOG_LEVEL_VERBOSE = 0;
	public static final int LOG_LEVEL_DEBUG = 1;
	public static final int LOG_LEVEL_WARNING = 2;
	public static final int LOG_LEVEL_ERROR = 3;
	public static final int LOG_LEVEL_SILENT = 4;

	public static class InitParam {
		public int logLevel;

		public InitParam() {
			super();
			logLevel = LOG_LEVEL_VERBOSE;
		}
	}

	public static class DeviceIcon {
		public String url;
		public String mimeType;
		public long width;
		public long height;
		public long depth;

		public DeviceIcon() {
			super();
			url = null;
			mimeType = null;
			width = 0;
			height = 0;
			depth = 0;
		}
	}

	public static class Device {
		public String uuid;
		public String friendlyName;
		public String manufacturer;
		public String manufacturerUrl;
		public String modelName;
		public String modelDescription;
		public String modelNumber;
		public String modelUrl;
		public String serialNumber;
		public List<DeviceIcon> iconList;

		public Device() {
			super();
			uuid = null;
			friendlyName = null;
			manufacturer = null;
			manufacturerUrl = null;
			modelName = null;
			modelDescription = null;
			modelNumber = null;
			modelUrl = null;
			serialNumber = null;
			iconList = null;
		}
	}

	/**
	 * Adds no fields; it exists only so renderers have their own type.
	 */
	public static class MediaRenderer extends Device {

	}

	public static int Initialize(InitParam param) {
		return nativeInitialize(param);
	}

	public static void Finalize() {
		nativeFinalize();
	}

	/**
	 * Package-visible and null until Initialize and after Finalize.
	 */
	static ExecutorService sWorkers = null;
	private static int sLogLevel = LOG_LEVEL_VERBOSE;

	static void log(int level, String message) {
		// A message prints when its level is at or above the threshold: with WARNING (2), WARNING
		// and ERROR print while DEBUG does not; SILENT (4) suppresses every defined level.
		if (level >= sLogLevel) {
			System.err.println("dlna: " + message);
		}
	}

	private static int nativeInitialize(InitParam param) {
		sLogLevel = param.logLevel;
		// The pool is created only once, so repeated Initialize calls neither leak pools nor reset
		// workers; this always returns 0.
		if (sWorkers == null) {
			sWorkers = Executors.newCachedThreadPool();
		}
		return 0;
	}

	private static void nativeFinalize() {
		// ControlPoint is stopped before the pool is shut down, and shutdownNow interrupts running
		// tasks and drops queued ones; resetting to null lets a later Initialize build a fresh
		// pool.
		ControlPoint.stop();
		if (sWorkers != null) {
			sWorkers.shutdownNow();
			sWorkers = null;
		}
	}

}
