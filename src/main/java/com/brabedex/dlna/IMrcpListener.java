/*
 * Callback contract through which renderer events and the results of control actions are
 * delivered. Apart from the two renderer add and remove events, each callback carries the renderer
 * uuid, a ticket and an errorCode, and query callbacks also carry the returned value. The nested
 * Result classes are plain field holders for the response values of multi-valued queries.
 */
package com.brabedex.dlna;

public interface IMrcpListener {
	/**
	 * Public mutable holder; any field can be null or unset when the response did not include it.
	 */
	public class ResultOnGetPositionInfo {
		public int track;
		public String trackDuration;
		public String trackMetadata;
		public String trackUri;
		public String relTime;
		public String absTime;
		public long relCount;
		public long absCount;
	}

	public class ResultOnGetMediaInfo {
		public int nrTracks;
		public String mediaDuration;
		public String currentUri;
		public String currentUriMetadata;
		public String nextUri;
		public String nextUriMetadata;
		public String playMedium;
		public String recordMedium;
		public String writeStatus;
	}

	public class ResultOnGetTransportInfo {
		public String currentTransportState;
		public String currentTransportStatus;
		public String currentSpeed;
	}
	
	/**
	 * Either array is null when the response lacked that value, and empty when the value was an
	 * empty string, as produced by Mrcp.split.
	 */
	public class ResultOnGetProtocolInfo {
		public String[] sourceValues;
		public String[] sinkValues;
	}

	/**
	 * Addition reports the renderer's full description, while removal passes only its uuid.
	 */
	public void onMediaRendererAdded(Stack.MediaRenderer mediaRenderer);

	public void onMediaRendererRemoved(String uuid);

	public void onSetAVTransportUri(String uuid, int ticket, int errorCode);

	public void onMediaPlay(String uuid, int ticket, int errorCode);

	public void onMediaPause(String uuid, int ticket, int errorCode);

	public void onMediaStop(String uuid, int ticket, int errorCode);

	public void onMediaSeek(String uuid, int ticket, int errorCode);

	public void onGetCurrentTransportActions(String uuid, int ticket,
			int errorCode, String allowedActions);

	public void onGetPositionInfo(String uuid, int ticket, int errorCode,
			ResultOnGetPositionInfo result);

	public void onGetProtocolInfo(String uuid, int ticket, int errorCode,
			ResultOnGetProtocolInfo result);
	
	public void onGetMediaInfo(String uuid, int ticket, int errorCode,
			ResultOnGetMediaInfo result);

	public void onGetTransportInfo(String uuid, int ticket, int errorCode,
			ResultOnGetTransportInfo result);

	public void onSetVolume(String uuid, int ticket, int errorCode);

	public void onGetVolume(String uuid, int ticket, int errorCode,
			int currentVolume);

	public void onSetMute(String uuid, int ticket, int errorCode);

	public void onGetMute(String uuid, int ticket, int errorCode,
			boolean currentMute);

}
