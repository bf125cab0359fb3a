/*
 * Metadata and time helpers used with the control point. EncodeMetadata builds a DIDL-Lite item
 * from a MediaInfo and DecodeMetadata parses one back, with Time2Second and Second2Time converting
 * the H:MM:SS duration text in both directions. EncodeUri turns a local file path into an HTTP URI
 * on the local push server and records the path in ControlPoint's pushed set.
 */
package com.brabedex.dlna;

import static com.brabedex.dlna.ControlPoint.*;

import java.io.*;
import java.net.*;
import java.util.Collections;

import org.w3c.dom.*;
import org.xml.sax.InputSource;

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
			// -1 marks duration (in seconds) and size as unknown; encoding omits those attributes
			// and decoding sets them only when present.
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
	
	/**
	 * Needs two colons and at least two characters after the second one, otherwise substring
	 * throws; "1:02:03.500" gives h=1, m=2, s=3, i.e. 3723, and the fraction is ignored.
	 */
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
		// Only the two characters after the second colon are read, so a single-digit seconds field
		// such as "0:00:5" throws.
		sec = time.substring(secondColon+1, secondColon+3);
		
		h = Integer.valueOf(hour);
		m = Integer.valueOf(min);
		s = Integer.valueOf(sec);
		
		return (h*3600 + m*60 + s);
	}
	
	/**
	 * Hours are not padded but minutes and seconds are: 3723 gives "1:02:03" and 59 gives
	 * "0:00:59".
	 */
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
	
	private static String nativeEncodeMetadata(String mediaUri, MediaInfo mediaInfo) {
		// A null MIME type becomes "*", which also selects the generic "object.item" class below.
		String type = mediaInfo.mimeType == null ? "*" : mediaInfo.mimeType;
		String[] tags = { "dc:title", "upnp:class", "dc:creator", "upnp:album", "upnp:genre", "upnp:artist", "dc:date" };
		// values lines up with tags by index; upnp:class is picked by MIME prefix, so "audio/mpeg"
		// gives "object.item.audioItem.musicTrack".
		String[] values = { mediaInfo.title, type.startsWith("audio") ? "object.item.audioItem.musicTrack"
				: type.startsWith("video") ? "object.item.videoItem"
				: type.startsWith("image") ? "object.item.imageItem.photo" : "object.item",
				mediaInfo.creator, mediaInfo.album, mediaInfo.genre, mediaInfo.artist, mediaInfo.date };
		StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
				+ "<item id=\"0\" parentID=\"-1\" restricted=\"1\">");
		// Tags whose value is null are left out entirely rather than written empty.
		for (int i = 0; i < tags.length; i++) {
			if (values[i] != null) {
				didl.append("<" + tags[i] + ">" + escape(values[i]) + "</" + tags[i] + ">");
			}
		}
		// The type becomes the third field of protocolInfo, which DecodeMetadata reads back by
		// splitting on colons.
		didl.append("<res protocolInfo=\"http-get:*:" + escape(type) + ":*\"");
		if (mediaInfo.duration != -1) {
			// Duration is cast to int before formatting, so values beyond the int range do not
			// round-trip.
			didl.append(" duration=\"" + Second2Time((int) mediaInfo.duration) + "\"");
		}
		if (mediaInfo.size != -1) {
			didl.append(" size=\"" + mediaInfo.size + "\"");
		}
		if (mediaInfo.resolution != null) {
			didl.append(" resolution=\"" + escape(mediaInfo.resolution) + "\"");
		}
		return didl + ">" + escape(mediaUri) + "</res></item></DIDL-Lite>";
	}
	
	/**
	 * Any exception, including a malformed duration or size, makes the whole result null rather
	 * than partly filled.
	 */
	private static MediaInfo nativeDecodeMetadata(String metadata, String uri) {
		try {
			Element didl = parse(new InputSource(new StringReader(metadata)));
			MediaInfo mediaInfo = fill(new MediaInfo(), values(didl));
			NodeList list = didl.getElementsByTagNameNS("*", "res");
			for (int i = 0; i < list.getLength(); i++) {
				Element res = (Element) list.item(i);
				// With a null uri the first res element is used; otherwise the first whose text
				// equals uri. If none matches, the res-derived fields keep what fill produced.
				if (uri == null || uri.equals(res.getTextContent())) {
					String[] protocolInfo = res.getAttribute("protocolInfo").split(":");
					// "http-get:*:audio/mpeg:*" splits into four parts, giving "audio/mpeg"; fewer
					// than three parts give null.
					mediaInfo.mimeType = protocolInfo.length > 2 ? protocolInfo[2] : null;
					if (res.hasAttribute("duration")) {
						mediaInfo.duration = Time2Second(res.getAttribute("duration"));
					}
					if (res.hasAttribute("size")) {
						mediaInfo.size = Long.parseLong(res.getAttribute("size"));
					}
					if (res.hasAttribute("resolution")) {
						mediaInfo.resolution = res.getAttribute("resolution");
					}
					break;
				}
			}
			return mediaInfo;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns null when no push server exists, when no suitable address is found, or when any step
	 * throws.
	 */
	private static String nativeEncodeUri(String filePath) {
		if (sServer == null) {
			return null;
		}
		try {
			int port = sServer.getAddress().getPort();
			// Interfaces and addresses are scanned in enumeration order and the first non-loopback
			// IPv4 address wins.
			for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(n.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						String path = new File(filePath).getAbsolutePath();
						// The absolute path is recorded just before the URI is returned, so a
						// failure in the URI constructor can leave it recorded.
						sPushed.add(path);
						// The multi-argument URI constructor quotes illegal path characters, so
						// "/music/a b.mp3" appears as "/music/a%20b.mp3".
						return new URI("http", null, address.getHostAddress(), port, path, null, null).toASCIIString();
					}
				}
			}
		} catch (Exception e) {
			// Failures are only logged at WARNING; the caller sees just the null.
			Stack.log(Stack.LOG_LEVEL_WARNING, "cannot encode a URI for " + filePath + ": " + e);
		}
		return null;
	}
}
