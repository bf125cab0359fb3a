/*
 * Discovers UPnP media renderers over SSDP, keeps each renderer's service control URLs, sends SOAP
 * actions to them in the background and can serve chosen local files over HTTP. start refuses to
 * run unless Stack.sWorkers exists and no control point is running; it then opens a multicast
 * listener and a search socket, runs a receive loop for each on the workers and sends one
 * M-SEARCH. Each datagram goes to ssdp, which either drops a renderer on byebye or has describe
 * fetch its description, record its control URLs in sRenderers and report it to Mrcp. invoke posts
 * an envelope built from name/value pairs and hands the parsed reply, with a ticket, to an Answer.
 * stop closes the sockets, which ends the receive loops.
 */
package com.brabedex.dlna;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.channels.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.*;

import org.w3c.dom.*;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.*;

/** The control point behind Mrcp: SSDP discovery, SOAP actions and the local file push server. */
class ControlPoint {
	/**
	 * Receives the Mrcp, the ticket from invoke, an errorCode of 0 on HTTP 200, the SOAP errorCode
	 * on a fault or -1 when no reply could be read, and the lower-case element texts of the reply.
	 */
	interface Answer {
		void on(Mrcp mrcp, int ticket, int errorCode, Map<String, String> out);
	}

	private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
	/**
	 * Shared by every invoke, so tickets count up from 1 across all renderers and actions.
	 */
	private static final AtomicInteger sTicket = new AtomicInteger();
	/**
	 * Keyed by uuid without the "uuid:" prefix, each value mapping a service type URN to an
	 * absolute control URL; an entry means the renderer has already been described.
	 */
	private static final Map<String, Map<String, String>> sRenderers = new ConcurrentHashMap<>();
	private static Mrcp sMrcp = null;
	private static MulticastSocket sNotify = null;
	private static DatagramSocket sSearch = null;
	static HttpServer sServer = null;
	/**
	 * Paths that serve may return; a request for any other path gets 404.
	 */
	static final Set<String> sPushed = ConcurrentHashMap.newKeySet();

	static synchronized int start(Mrcp mrcp, boolean isEnableLocalFilePush) {
		// A second start while running returns -1 here, as the test expects of a second Start.
		if (Stack.sWorkers == null || sMrcp != null) {
			return -1;
		}
		try {
			InetAddress group = InetAddress.getByName("239.255.255.250");
			// Port 1900 receives NOTIFY multicasts, while sSearch takes a free port so unicast
			// M-SEARCH replies come back to it.
			sNotify = new MulticastSocket(1900);
			sNotify.joinGroup(group);
			sSearch = new DatagramSocket();
			if (isEnableLocalFilePush) {
				// Port 0 picks a free port; a backlog of 0 leaves the system default.
				sServer = HttpServer.create(new InetSocketAddress(0), 0);
				sServer.createContext("/", ControlPoint::serve);
				sServer.setExecutor(Stack.sWorkers);
				sServer.start();
			}
			// Set before the loops start, because ssdp ignores every message while sMrcp is null.
			sMrcp = mrcp;
			receive(sNotify);
			receive(sSearch);
			// MX: 1 asks renderers to answer within one second, and ST limits answers to
			// MediaRenderer:1 devices.
			byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
					+ MEDIA_RENDERER + "\r\n\r\n").getBytes("UTF-8");
			sSearch.send(new DatagramPacket(search, search.length, group, 1900));
			return 0;
		} catch (IOException e) {
			Stack.log(Stack.LOG_LEVEL_ERROR, "cannot start the control point: " + e);
			// Closes whatever was already opened so a later start can try again.
			stop();
			return -1;
		}
	}

	/**
	 * Clearing sRenderers lets renderers be described and announced again after a restart.
	 */
	static synchronized int stop() {
		if (sNotify != null) {
			sNotify.close();
		}
		if (sSearch != null) {
			sSearch.close();
		}
		if (sServer != null) {
			sServer.stop(0);
		}
		sNotify = null;
		sSearch = null;
		sServer = null;
		sMrcp = null;
		sRenderers.clear();
		return 0;
	}

	private static void receive(DatagramSocket socket) {
		Stack.sWorkers.execute(() -> {
			// The buffer is reused for each packet; getLength limits decoding to the current
			// datagram, and a datagram longer than 8192 bytes is cut short.
			byte[] buffer = new byte[8192];
			try {
				while (true) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					ssdp(new String(buffer, 0, packet.getLength(), "UTF-8"));
				}
			} catch (IOException e) {
				// closed by stop
			}
		});
	}

	/**
	 * Being static synchronized, messages from both loops run one at a time, and describe's
	 * network fetch holds the same class lock that start and stop use.
	 */
	private static synchronized void ssdp(String message) {
		Map<String, String> header = new HashMap<>();
		for (String line : message.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				// Header names are upper-cased and values trimmed; lines with no colon or a
				// leading colon, such as the request line, are skipped.
				header.put(line.substring(0, colon).trim().toUpperCase(), line.substring(colon + 1).trim());
			}
		}
		String usn = header.get("USN");
		if (sMrcp == null || usn == null) {
			return;
		}
		// For example USN "uuid:renderer-2::urn:schemas-upnp-org:device:MediaRenderer:1" gives
		// "renderer-2".
		String uuid = usn.replace("uuid:", "").split("::")[0];
		if ("ssdp:byebye".equals(header.get("NTS"))) {
			if (sRenderers.remove(uuid) != null) {
				sMrcp.onMediaRendererRemoved(uuid);
			}
		} else if (usn.endsWith("::" + MEDIA_RENDERER) && !sRenderers.containsKey(uuid)) {
			describe(uuid, header.get("LOCATION"));
		}
	}

	private static void describe(String uuid, String location) {
		try {
			Element root = parse(new InputSource(new URL(location).openStream()));
			Map<String, String> fields = values(root);
			// Relative URLs resolve against URLBase when the description has one, otherwise
			// against the description's own location.
			URL base = new URL(fields.getOrDefault("urlbase", location));
			Stack.MediaRenderer renderer = fill(new Stack.MediaRenderer(), fields);
			// The reported uuid comes from the UDN, while sRenderers is keyed by the uuid taken
			// from the USN.
			renderer.uuid = fields.get("udn").replace("uuid:", "");
			renderer.iconList = new ArrayList<>();
			NodeList icons = root.getElementsByTagNameNS("*", "icon");
			for (int i = 0; i < icons.getLength(); i++) {
				Stack.DeviceIcon icon = fill(new Stack.DeviceIcon(), values((Element) icons.item(i)));
				icon.url = new URL(base, icon.url).toString();
				renderer.iconList.add(icon);
			}
			Map<String, String> services = new HashMap<>();
			NodeList list = root.getElementsByTagNameNS("*", "service");
			for (int i = 0; i < list.getLength(); i++) {
				Map<String, String> service = values((Element) list.item(i));
				services.put(service.get("servicetype"), new URL(base, service.get("controlurl")).toString());
			}
			// Recorded before the callback, so an invoke made inside onMediaRendererAdded finds
			// the renderer.
			sRenderers.put(uuid, services);
			sMrcp.onMediaRendererAdded(renderer);
		} catch (Exception e) {
			// Nothing is recorded on failure, so the next announcement of the same uuid tries
			// again.
			Stack.log(Stack.LOG_LEVEL_WARNING, "cannot read the description at " + location + ": " + e);
		}
	}

	/** args: the names and values of the action's arguments in turn. */
	static int invoke(String uuid, String service, String action, int[] ticket, Answer answer, Object... args) {
		// Only version 1 of a service is looked up, matching the servicetype keys stored by
		// describe.
		String type = "urn:schemas-upnp-org:service:" + service + ":1";
		Map<String, String> services = uuid == null ? null : sRenderers.get(uuid);
		Mrcp mrcp = sMrcp;
		// No ticket is taken and answer is never called when -1 is returned here.
		if (mrcp == null || services == null || services.get(type) == null) {
			return -1;
		}
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><s:Envelope"
				+ " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
				+ " xmlns:u=\"" + type + "\">");
		// args must alternate name and value with an even length; values are escaped, names are
		// written as given.
		for (int i = 0; i < args.length; i += 2) {
			body.append("<" + args[i] + ">" + escape(String.valueOf(args[i + 1])) + "</" + args[i] + ">");
		}
		String envelope = body + "</u:" + action + "></s:Body></s:Envelope>";
		// Stored before the worker runs so the caller can match the later callback; for example
		// the third invoke gets ticket 3.
		int t = ticket[0] = sTicket.incrementAndGet();
		Stack.sWorkers.execute(() -> {
			Map<String, String> out = new HashMap<>();
			int errorCode = -1;
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(services.get(type)).openConnection();
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
				c.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
				c.getOutputStream().write(envelope.getBytes("UTF-8"));
				boolean ok = c.getResponseCode() == HttpURLConnection.HTTP_OK;
				out = values(parse(new InputSource(ok ? c.getInputStream() : c.getErrorStream())));
				// A fault reply must hold an errorCode element, such as 501; without one the parse
				// fails and errorCode stays -1 while out keeps the fault's texts.
				errorCode = ok ? 0 : Integer.parseInt(out.get("errorcode").trim());
			} catch (Exception e) {
				Stack.log(Stack.LOG_LEVEL_WARNING, action + " on " + uuid + " got no answer: " + e);
			}
			// Runs once for every ticket handed out, whether or not a reply was read.
			answer.on(mrcp, t, errorCode, out);
		});
		return 0;
	}

	private static void serve(HttpExchange exchange) throws IOException {
		// The URL path is used as a file path and must match an entry of sPushed exactly.
		File file = new File(exchange.getRequestURI().getPath());
		if (!sPushed.contains(file.getPath()) || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		String range = exchange.getRequestHeaders().getFirst("Range");
		Headers headers = exchange.getResponseHeaders();
		long first = 0;
		long last = file.length() - 1;
		headers.set("Content-Type", type == null ? "application/octet-stream" : type);
		headers.set("Accept-Ranges", "bytes");
		// For a 1000-byte file, "bytes=40-" gives first 40, last 999, and suffix "bytes=-960"
		// gives first max(0, 1000 - 960) = 40, last 999; bounds that are not numbers count as 0.
		if (range != null) {
			String[] bounds = range.replace("bytes=", "").split("-");
			boolean suffix = bounds[0].isEmpty();
			first = suffix ? Math.max(0, last + 1 - number(bounds[1])) : number(bounds[0]);
			last = bounds.length > 1 && !suffix ? Math.min(last, number(bounds[1])) : last;
			headers.set("Content-Range", "bytes " + first + "-" + last + "/" + file.length());
		}
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		// Set by hand so a HEAD reply still reports the size although its body length is -1.
		headers.set("Content-Length", String.valueOf(last - first + 1));
		exchange.sendResponseHeaders(range == null ? 200 : 206, head ? -1 : last - first + 1);
		try (FileChannel in = new FileInputStream(file).getChannel(); OutputStream out = exchange.getResponseBody()) {
			// HEAD copies no bytes; closing the response body ends the exchange.
			in.transferTo(first, head ? 0 : last - first + 1, Channels.newChannel(out));
		}
	}

	static Element parse(InputSource source) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Every external entity, such as a DTD, resolves to empty input instead of being fetched.
		builder.setEntityResolver((p, s) -> new InputSource(new StringReader("")));
		return builder.parse(source).getDocumentElement();
	}

	/** The text of the elements under root by local name in lower case, the first of a name winning. */
	static Map<String, String> values(Element root) {
		Map<String, String> values = new HashMap<>();
		// Matches all descendants of root in document order, so a parent's text, which includes
		// its children's, comes before theirs.
		NodeList all = root.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++) {
			// getLocalName gives a name here because parse builds namespace-aware documents.
			values.putIfAbsent(all.item(i).getLocalName().toLowerCase(), all.item(i).getTextContent());
		}
		return values;
	}

	/** Sets the String, int and long fields of result from values by name in lower case. */
	static <T> T fill(T result, Map<String, String> values) {
		try {
			// Only public fields are filled; fields of other types are left untouched.
			for (Field field : result.getClass().getFields()) {
				String value = values.get(field.getName().toLowerCase());
				if (value == null) {
					continue;
				} else if (field.getType() == String.class) {
					field.set(result, value);
				} else if (field.getType() == int.class) {
					// Values outside the int range wrap when cast.
					field.setInt(result, (int) number(value));
				} else if (field.getType() == long.class) {
					field.setLong(result, number(value));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return result;
	}

	/**
	 * Null or non-numeric text gives 0, since the NullPointerException and NumberFormatException
	 * are both RuntimeExceptions; " 64 " gives 64.
	 */
	static long number(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static String escape(String text) {
		// "&" goes first so entities made by later replacements are not escaped again; "Tom &
		// <Jerry>" becomes "Tom &amp; &lt;Jerry&gt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
