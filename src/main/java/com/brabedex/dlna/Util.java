package com.brabedex.dlna;

public class Util {
	
	public static class MediaInfo {
		public String title;
		public String mimeType;
		public String creator;
		public String album;
		public String genre;
		public String artist;
		public String resolution;
		public String date;
		public long duration;
		public long size;

		public MediaInfo() {
			super();
			title = null;
			mimeType = null;
			creator = null;
			album = null;
			genre = null;
			artist = null;
			resolution = null;
			date = null;
			duration = -1;
			size = -1;
		}
	}
	
	public static String EncodeMetadata(String mediaUri, MediaInfo mediaInfo) {
		return nativeEncodeMetadata(mediaUri, mediaInfo);
	}
	
	public static MediaInfo DecodeMetadata(String metadata, String uri) {
		return nativeDecodeMetadata(metadata, uri);
	}
	
	public static String EncodeUri(String filePath) {
		return nativeEncodeUri(filePath);
	}
	
	public static int Time2Second(String time){
		int firstColon = 0;
		int secondColon = 0;
		String hour = "";
		String min = "";
		String sec = "";
		int h = 0;
		int m = 0;
		int s = 0;
		
		firstColon = time.indexOf(':');
		secondColon = time.indexOf(':', firstColon+1);
		
		hour = time.substring(0, firstColon);
		min = time.substring(firstColon+1, secondColon);
		sec = time.substring(secondColon+1, secondColon+3);
		
		h = Integer.valueOf(hour);
		m = Integer.valueOf(min);
		s = Integer.valueOf(sec);
		
		return (h*3600 + m*60 + s);
	}
	
	public static String Second2Time(int second) {
		int h = 0;
		int m = 0;
		int s = 0;
		
		h = second / 3600;
		m = (second % 3600) / 60 ;
		s = (second % 60);
		
		String time = "";
		time = time + h + ":";
		if (m < 10) {
			time = time + "0" + m + ":";
		} else {
			time = time + m + ":";
		}
		if (s < 10) {
			time = time + "0" + s;
		} else {
			time = time + s;
		}
		
		return time;
	}
	
	private static native String nativeEncodeMetadata(String mediaUri, MediaInfo mediaInfo);
	
	private static native MediaInfo nativeDecodeMetadata(String metadata, String uri);
	
	private static native String nativeEncodeUri(String filePath);
}
