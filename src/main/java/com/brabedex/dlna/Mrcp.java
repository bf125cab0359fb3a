/*
 * Media renderer control point that turns simple calls into named service actions and relays their
 * results back to a caller-supplied listener. Each request method picks the service and action,
 * fixes the instance ID at 0 and adds constant arguments, then hands off to ControlPoint.invoke
 * with a lambda that converts the raw response into the matching on* callback. Start passes this
 * object to ControlPoint.start, so events arrive through this class's own on* methods. Each of
 * them forwards to the listener from SetListener and drops the event when none is set. SetListener
 * may therefore be called before or after Start.
 */
package com.brabedex.dlna;

import static com.brabedex.dlna.ControlPoint.*;

public class Mrcp implements IMrcpListener {
	/**
	 * Set only when start or stop returns 0, so it tracks the last successful transition; a failed
	 * Stop leaves it true.
	 */
	private boolean mIsStarted = false;
	/**
	 * Null means events are silently discarded; there is no queue, so events raised before
	 * SetListener are lost.
	 */
	private IMrcpListener mListener = null;

	public Mrcp() {
		mIsStarted = false;
		mListener = null;
	}

	/**
	 * Returns the code from start unchanged; 0 means success and is the only value that marks this
	 * object as started.
	 */
	public int Start(boolean isEnableLocalFilePush) {
		int ret = nativeStart(this, isEnableLocalFilePush);
		if (ret == 0) {
			mIsStarted = true;
		}
		return ret;
	}

	public int Stop() {
		int ret = nativeStop();
		if (ret == 0) {
			mIsStarted = false;
		}
		return ret;
	}

	/**
	 * Replaces any previous listener; passing null turns forwarding off.
	 */
	public void SetListener(IMrcpListener listener) {
		mListener = listener;
	}

	/**
	 * Every request method returns invoke's int result directly and passes its ticket array
	 * through untouched; the matching callback later receives a ticket and an error code.
	 */
	public int SetAVTransportUri(String uuid, String currentUri,
			String currentUriMetaData, int ticket[]) {
		return nativeSetAVTransportUri(uuid, 0, currentUri, currentUriMetaData,
				ticket);
	}

	/**
	 * Speed is always sent as "1"; no other playback rate can be requested through this method.
	 */
	public int MediaPlay(String uuid, int ticket[]) {
		return nativeMediaPlay(uuid, 0, "1", ticket);
	}

	public int MediaPause(String uuid, int ticket[]) {
		return nativeMediaPause(uuid, 0, ticket);
	}

	public int MediaStop(String uuid, int ticket[]) {
		return nativeMediaStop(uuid, 0, ticket);
	}

	/**
	 * Target is sent with unit REL_TIME, so it must be a relative time string such as "0:01:30";
	 * Second2Time produces that format.
	 */
	public int MediaSeekTime(String uuid, String Target, int ticket[]) {
		return nativeMediaSeek(uuid, 0, "REL_TIME", Target, ticket);
	}

	public int GetCurrentTransportActions(String uuid, int ticket[]) {
		return nativeGetCurrentTransportActions(uuid, 0, ticket);
	}

	public int GetPositionInfo(String uuid, int ticket[]) {
		return nativeGetPositionInfo(uuid, 0, ticket);
	}

	public int GetMediaInfo(String uuid, int ticket[]) {
		return nativeGetMediaInfo(uuid, 0, ticket);
	}

	public int GetTransportInfo(String uuid, int ticket[]) {
		return nativeGetTransportInfo(uuid, 0, ticket);
	}

	/**
	 * Volume and mute calls always address the "Master" channel at instance 0.
	 */
	public int SetVolume(String uuid, int desiredVolume, int ticket[]) {
		return nativeSetVolume(uuid, 0, "Master", desiredVolume, ticket);
	}

	public int GetVolume(String uuid, int ticket[]) {
		return nativeGetVolume(uuid, 0, "Master", ticket);
	}

	public int SetMute(String uuid, boolean desiredMute, int ticket[]) {
		return nativeSetMute(uuid, 0, "Master", desiredMute, ticket);
	}

	public int GetMute(String uuid, int ticket[]) {
		return nativeGetMute(uuid, 0, "Master", ticket);
	}
	
	/**
	 * Unlike the other requests, this one goes to ConnectionManager and sends no InstanceID
	 * argument.
	 */
	public int GetProtocolInfo(String uuid, int ticket[]) {
		return nativeGetProtocolInfo(uuid, ticket);
	}

	/**
	 * Every on* method below follows the same rule: forward all arguments unchanged to mListener
	 * when it is non-null, otherwise do nothing.
	 */
	@Override
	public void onMediaRendererAdded(Stack.MediaRenderer mediaRenderer) {
		if (mListener != null) {
			mListener.onMediaRendererAdded(mediaRenderer);
		}
	}

	@Override
	public void onMediaRendererRemoved(String uuid) {
		if (mListener != null) {
			mListener.onMediaRendererRemoved(uuid);
		}
	}

	@Override
	public void onGetCurrentTransportActions(String uuid, int ticket,
			int errorCode, String allowedActions) {
		if (mListener != null) {
			mListener.onGetCurrentTransportActions(uuid, ticket, errorCode,
					allowedActions);
		}
	}

	@Override
	public void onSetAVTransportUri(String uuid, int ticket, int errorCode) {
		if (mListener != null) {
			mListener.onSetAVTransportUri(uuid, ticket, errorCode);
		}
	}

	@Override
	public void onMediaPlay(String uuid, int ticket, int errorCode) {
		if (mListener != null) {
			mListener.onMediaPlay(uuid, ticket, errorCode);
		}
	}

	@Override
	public void onMediaPause(String uuid, int ticket, int errorCode) {
		if (mListener != null) {
			mListener.onMediaPause(uuid, ticket, errorCode);
		}
	}

	@Override
	public void onMediaStop(String uuid, int ticket, int errorCode) {
		if (mListener != null) {
			mListener.onMediaStop(uuid, ticket, errorCode);
		}
	}

	@Override
	public void onMediaSeek(String uuid, int ticket, int errorCode) {
		if (mListener != null) {
			mListener.onMediaSeek(uuid, ticket, errorCode);
		}
	}

	@Override
	public void onGetPositionInfo(String uuid, int ticket, int errorCode,
			ResultOnGetPositionInfo result) {
		if (mListener != null) {
			mListener.onGetPositionInfo(uuid, ticket, errorCode, result);
		}
	}

	@Override
	public void onGetMediaInfo(String uuid, int ticket, int errorCode,
			ResultOnGetMediaInfo result) {
		if (mListener != null) {
			mListener.onGetMediaInfo(uuid, ticket, errorCode, result);
		}
	}

	@Override
	public void onGetTransportInfo(String uuid, int ticket, int errorCode,
			ResultOnGetTransportInfo result) {
		if (mListener != null) {
			mListener.onGetTransportInfo(uuid, ticket, errorCode, result);
		}
	}

	@Override
	public void onSetVolume(String uuid, int ticket, int errorCode) {
		if (mListener != null) {
			mListener.onSetVolume(uuid, ticket, errorCode);
		}
	}

	@Override
	public void onGetVolume(String uuid, int ticket, int errorCode,
			int currentVolume) {
		if (mListener != null) {
			mListener.onGetVolume(uuid, ticket, errorCode, currentVolume);
		}
	}

	@Override
	public void onSetMute(String uuid, int ticket, int errorCode) {
		if (mListener != null) {
			mListener.onSetMute(uuid, ticket, errorCode);
		}
	}

	@Override
	public void onGetMute(String uuid, int ticket, int errorCode,
			boolean currentMute) {
		if (mListener != null) {
			mListener.onGetMute(uuid, ticket, errorCode, currentMute);
		}
	}

	@Override
	public void onGetProtocolInfo(String uuid, int ticket, int errorCode,
			ResultOnGetProtocolInfo result) {
		if (mListener != null) {
			mListener.onGetProtocolInfo(uuid, ticket, errorCode, result);
		}
	}

	/**
	 * Passes this Mrcp as the callback target, which is why the lambdas below call m.on* with the
	 * results.
	 */
	private static int nativeStart(Mrcp mrcp, boolean isEnableLocalFilePush) {
		return start(mrcp, isEnableLocalFilePush);
	}

	private static int nativeStop() {
		return stop();
	}

	/**
	 * Each native method hands invoke the service name, action name, ticket array and a lambda,
	 * followed by alternating argument names and values; the lambda receives a target m, ticket t,
	 * error code e and response map r.
	 */
	private static int nativeGetCurrentTransportActions(String uuid,
			int instanceId, int[] ticket) {
		// A missing "actions" entry reaches the listener as whatever r.get returns for absent
		// keys.
		return invoke(uuid, "AVTransport", "GetCurrentTransportActions", ticket,
				(m, t, e, r) -> m.onGetCurrentTransportActions(uuid, t, e, r.get("actions")),
				"InstanceID", instanceId);
	}

	private static int nativeSetAVTransportUri(String uuid,
			int instanceId, String currentUri, String currentUriMetaData,
			int[] ticket) {
		return invoke(uuid, "AVTransport", "SetAVTransportURI", ticket,
				(m, t, e, r) -> m.onSetAVTransportUri(uuid, t, e), "InstanceID", instanceId,
				"CurrentURI", currentUri, "CurrentURIMetaData", currentUriMetaData);
	}

	private static int nativeMediaPlay(String uuid, int instanceId,
			String speed, int[] ticket) {
		return invoke(uuid, "AVTransport", "Play", ticket,
				(m, t, e, r) -> m.onMediaPlay(uuid, t, e), "InstanceID", instanceId, "Speed", speed);
	}

	private static int nativeMediaPause(String uuid, int instanceId,
			int[] ticket) {
		return invoke(uuid, "AVTransport", "Pause", ticket,
				(m, t, e, r) -> m.onMediaPause(uuid, t, e), "InstanceID", instanceId);
	}

	private static int nativeMediaStop(String uuid, int instanceId,
			int[] ticket) {
		return invoke(uuid, "AVTransport", "Stop", ticket,
				(m, t, e, r) -> m.onMediaStop(uuid, t, e), "InstanceID", instanceId);
	}

	private static int nativeMediaSeek(String uuid, int instanceId,
			String unit, String target, int[] ticket) {
		return invoke(uuid, "AVTransport", "Seek", ticket,
				(m, t, e, r) -> m.onMediaSeek(uuid, t, e), "InstanceID", instanceId, "Unit", unit,
				"Target", target);
	}

	private static int nativeGetPositionInfo(String uuid, int instanceId,
			int[] ticket) {
		return invoke(uuid, "AVTransport", "GetPositionInfo", ticket,
				(m, t, e, r) -> m.onGetPositionInfo(uuid, t, e, fill(new ResultOnGetPositionInfo(), r)),
				"InstanceID", instanceId);
	}

	private static int nativeGetMediaInfo(String uuid, int instanceId,
			int[] ticket) {
		return invoke(uuid, "AVTransport", "GetMediaInfo", ticket,
				(m, t, e, r) -> m.onGetMediaInfo(uuid, t, e, fill(new ResultOnGetMediaInfo(), r)),
				"InstanceID", instanceId);
	}

	private static int nativeGetTransportInfo(String uuid,
			int instanceId, int[] ticket) {
		return invoke(uuid, "AVTransport", "GetTransportInfo", ticket,
				(m, t, e, r) -> m.onGetTransportInfo(uuid, t, e, fill(new ResultOnGetTransportInfo(), r)),
				"InstanceID", instanceId);
	}

	private static int nativeSetVolume(String uuid, int instanceId,
			String channel, int desiredVolume, int[] ticket) {
		return invoke(uuid, "RenderingControl", "SetVolume", ticket,
				(m, t, e, r) -> m.onSetVolume(uuid, t, e), "InstanceID", instanceId, "Channel", channel,
				"DesiredVolume", desiredVolume);
	}

	private static int nativeGetVolume(String uuid, int instanceId,
			String channel, int[] ticket) {
		// The response value is converted by number and narrowed to int, so a fractional or
		// out-of-range volume is truncated by the cast.
		return invoke(uuid, "RenderingControl", "GetVolume", ticket,
				(m, t, e, r) -> m.onGetVolume(uuid, t, e, (int) number(r.get("currentvolume"))),
				"InstanceID", instanceId, "Channel", channel);
	}

	private static int nativeSetMute(String uuid, int instanceId,
			String channel, boolean desiredMute, int[] ticket) {
		// The boolean is sent as 1 or 0 rather than true or false.
		return invoke(uuid, "RenderingControl", "SetMute", ticket,
				(m, t, e, r) -> m.onSetMute(uuid, t, e), "InstanceID", instanceId, "Channel", channel,
				"DesiredMute", desiredMute ? 1 : 0);
	}

	private static int nativeGetMute(String uuid, int instanceId,
			String channel, int[] ticket) {
		// Only "1" or "true" give true; String.valueOf turns a missing value into "null", which
		// gives false, as do "0", "false" or "TRUE".
		return invoke(uuid, "RenderingControl", "GetMute", ticket, (m, t, e, r) -> m.onGetMute(uuid, t,
				e, String.valueOf(r.get("currentmute")).matches("1|true")),
				"InstanceID", instanceId, "Channel", channel);
	}
	
	/**
	 * The lambda builds the result itself instead of using fill, because both values are comma
	 * lists that must be split into arrays.
	 */
	private static int nativeGetProtocolInfo(String uuid, int[] ticket) {
		return invoke(uuid, "ConnectionManager", "GetProtocolInfo", ticket, (m, t, e, r) -> {
			ResultOnGetProtocolInfo result = new ResultOnGetProtocolInfo();
			result.sourceValues = split(r.get("source"));
			result.sinkValues = split(r.get("sink"));
			m.onGetProtocolInfo(uuid, t, e, result);
		});
	}

	/**
	 * Null stays null and "" becomes an empty array; otherwise String.split is used, which drops
	 * trailing empties, so "a,b," gives ["a", "b"].
	 */
	private static String[] split(String values) {
		return values == null ? null : values.isEmpty() ? new String[0] : values.split(",");
	}
}
