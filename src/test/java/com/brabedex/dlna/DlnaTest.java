/*
 * Drives Mrcp end to end against renderers started as local gmediarender processes. A proxy
 * listener puts every callback in one queue, and each test blocks on that queue for the callback
 * carrying its ticket or uuid. start writes a silent WAV, initializes Stack, checks that file push
 * stays off when Start is given false, then restarts with push on and waits until renderer-1 is
 * discovered. Tests share mrcp, t and the queue, so they rely on running one at a time.
 */
package com.brabedex.dlna;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.*;

import javax.sound.sampled.*;

import org.junit.*;

import com.brabedex.dlna.IMrcpListener.*;

/** Runs in the namespace dlna against gmediarender processes of its own. */
public class DlnaTest {
	static final String UUID = "renderer-1";
	/**
	 * Each entry holds the callback name, its key and all its arguments.
	 */
	static final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
	static final Mrcp mrcp = new Mrcp();
	/**
	 * Holds the ticket of the latest call, so tests must not call mrcp concurrently.
	 */
	static final int[] t = new int[1];
	static Process renderer;
	static File wav;

	/** Only a renderer that is ready says byebye on SIGTERM. */
	static Process gmediarender(String uuid, String port) throws IOException {
		// Fake sinks avoid real output, and sync=true keeps playback to the clock so position and
		// state change over time.
		Process process = new ProcessBuilder("gmediarender", "-I", "v0", "-p", port, "-u", uuid, "-f", "Renderer " + uuid,
				"--gstout-videosink", "fakesink", "--gstout-audiopipe", "fakesink sync=true").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// Blocks until the renderer is ready; readLine returns null and this throws if the process
		// ends first.
		while (!out.readLine().startsWith("Ready for rendering")) {
		}
		return process;
	}

	static Object[] await(String name, Object key) throws Exception {
		// Events that do not match are thrown away, and each wait lasts at most 30 seconds.
		for (Object[] e; (e = events.poll(30, TimeUnit.SECONDS)) != null;) {
			if (e[0].equals(name) && e[1].equals(key)) {
				return (Object[]) e[2];
			}
		}
		throw new AssertionError("no " + name + " for " + key);
	}

	static Object ok(String callback, int ret) throws Exception {
		assertEquals(0, ret);
		Object[] args = await(callback, t[0]);
		assertEquals(0, args[2]);
		// args[2] is the errorCode, and args[3] the result, when the callback has one.
		return args.length > 3 ? args[3] : null;
	}

	static void state(String expected) throws Exception {
		String state = null;
		// Polls at most 40 times at 250 ms, about ten seconds, for the renderer to reach the
		// state.
		for (int i = 0; i < 40 && !expected.equals(state); i++, Thread.sleep(250)) {
			state = ((ResultOnGetTransportInfo) ok("onGetTransportInfo", mrcp.GetTransportInfo(UUID, t))).currentTransportState;
		}
		assertEquals(expected, state);
	}

	@BeforeClass
	public static void start() throws Exception {
		wav = File.createTempFile("tone", ".wav");
		wav.deleteOnExit();
		// 160000 zero bytes at 8000 one-byte mono samples per second play for 20 seconds, long
		// enough to seek to 0:00:10.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[160000]), new AudioFormat(8000, 8, 1, true,
				false), 160000), AudioFileFormat.Type.WAVE, wav);
		assertEquals(0, Stack.Initialize(new Stack.InitParam()));
		mrcp.SetListener((IMrcpListener) Proxy.newProxyInstance(IMrcpListener.class.getClassLoader(),
				new Class[] { IMrcpListener.class }, (proxy, method, a) -> {
					// An added renderer is keyed by its uuid; other callbacks by their second
					// argument, the ticket, or by their only one.
					Object key = a[0] instanceof Stack.MediaRenderer ? ((Stack.MediaRenderer) a[0]).uuid : a[a.length > 1 ? 1 : 0];
					events.add(new Object[] { method.getName(), key, a });
					return null;
				}));
		mrcp.Start(false);
		// With push off, EncodeUri gives null.
		assertNull(Util.EncodeUri(wav.getPath()));
		mrcp.Stop();
		renderer = gmediarender(UUID, "49494");
		assertEquals(0, mrcp.Start(true));
		await("onMediaRendererAdded", UUID);
	}

	@AfterClass
	public static void end() {
		Stack.Finalize();
		renderer.destroy();
	}

	@Test
	public void convertsTimes() {
		assertEquals(3725, Util.Time2Second("1:02:05"));
		assertEquals("1:02:05", Util.Second2Time(3725));
	}

	@Test
	public void describesMedium() throws Exception {
		Util.MediaInfo info = new Util.MediaInfo();
		info.title = "Tom & <Jerry>";
		info.artist = "Artist";
		info.mimeType = "audio/x-wav";
		info.duration = 65;
		info.size = 1234;
		Util.MediaInfo back = Util.DecodeMetadata(Util.EncodeMetadata("http://host/a.wav", info), "http://host/a.wav");
		for (Field field : Util.MediaInfo.class.getFields()) {
			assertEquals(field.getName(), field.get(info), field.get(back));
		}
		assertNull(Util.DecodeMetadata("<DIDL-Lite", null));
	}

	@Test
	public void findsRendererAndSeesItLeave() throws Exception {
		Process second = gmediarender("renderer-2", "49500");
		Stack.MediaRenderer found = (Stack.MediaRenderer) await("onMediaRendererAdded", "renderer-2")[0];
		assertEquals("Renderer renderer-2", found.friendlyName);
		// describe has made the icon URL absolute against the description URL.
		assertTrue(found.iconList.get(0).url.matches("http://.+/upnp/grender-64x64.png"));
		assertEquals(64, found.iconList.get(0).width);
		// errors: Play with no URI, a second Start, an unknown renderer
		assertEquals(0, mrcp.MediaPlay("renderer-2", t));
		// The renderer answers a Play with no URI set by a fault with code 501.
		assertEquals(501, await("onMediaPlay", t[0])[2]);
		assertNotEquals(0, mrcp.Start(true));
		second.destroy();
		await("onMediaRendererRemoved", "renderer-2");
		// After byebye the renderer is forgotten, so MediaPlay fails at once.
		assertNotEquals(0, mrcp.MediaPlay("renderer-2", t));
	}

	@Test
	public void controlsPlayback() throws Exception {
		ok("onSetAVTransportUri", mrcp.SetAVTransportUri(UUID, "file://" + wav, "", t));
		ok("onMediaPlay", mrcp.MediaPlay(UUID, t));
		state("PLAYING");
		ok("onMediaSeek", mrcp.MediaSeekTime(UUID, "0:00:10", t));
		String relTime = ((ResultOnGetPositionInfo) ok("onGetPositionInfo", mrcp.GetPositionInfo(UUID, t))).relTime;
		assertTrue(relTime, Util.Time2Second(relTime) >= 10);
		ok("onMediaPause", mrcp.MediaPause(UUID, t));
		state("PAUSED_PLAYBACK");
		ok("onMediaStop", mrcp.MediaStop(UUID, t));
		state("STOPPED");
	}

	@Test
	public void readsTransportState() throws Exception {
		ok("onSetAVTransportUri", mrcp.SetAVTransportUri(UUID, "file://" + wav, "", t));
		assertEquals("file://" + wav, ((ResultOnGetMediaInfo) ok("onGetMediaInfo", mrcp.GetMediaInfo(UUID, t))).currentUri);
		state("STOPPED");
		// A stopped renderer with a URI set offers only PLAY.
		assertEquals("PLAY", ok("onGetCurrentTransportActions", mrcp.GetCurrentTransportActions(UUID, t)));
	}

	@Test
	public void setsVolumeAndMute() throws Exception {
		ok("onSetVolume", mrcp.SetVolume(UUID, 37, t));
		assertEquals(37, ok("onGetVolume", mrcp.GetVolume(UUID, t)));
		for (boolean mute : new boolean[] { true, false }) {
			ok("onSetMute", mrcp.SetMute(UUID, mute, t));
			assertEquals(mute, ok("onGetMute", mrcp.GetMute(UUID, t)));
		}
	}

	@Test
	public void readsProtocolInfo() throws Exception {
		ResultOnGetProtocolInfo info = (ResultOnGetProtocolInfo) ok("onGetProtocolInfo", mrcp.GetProtocolInfo(UUID, t));
		assertEquals(0, info.sourceValues.length);
		assertTrue(Arrays.asList(info.sinkValues).contains("http-get:*:audio/x-wav:*"));
	}

	@Test
	public void pushesLocalFile() throws Exception {
		// Built from the directory's encoding, not the file's, so the server must answer 404.
		URL unpushed = new URL(Util.EncodeUri(wav.getParent()) + "/" + wav.getName());
		assertEquals(404, ((HttpURLConnection) unpushed.openConnection()).getResponseCode());
		String uri = Util.EncodeUri(wav.getPath());
		byte[] bytes = Files.readAllBytes(wav.toPath());
		byte[] got = new byte[bytes.length];
		new DataInputStream(new URL(uri).openStream()).readFully(got);
		assertArrayEquals(bytes, got);
		// "40-" and the suffix form both select the last length - 40 bytes; the first 40 bytes of
		// got remain from the full read.
		for (String range : new String[] { "40-", "-" + (bytes.length - 40) }) {
			URLConnection c = new URL(uri).openConnection();
			c.setRequestProperty("Range", "bytes=" + range);
			assertEquals(bytes.length - 40, c.getContentLength());
			new DataInputStream(c.getInputStream()).readFully(got, 40, bytes.length - 40);
			assertArrayEquals(bytes, got);
		}
		// The renderer now fetches the file over HTTP from the push server.
		ok("onSetAVTransportUri", mrcp.SetAVTransportUri(UUID, uri, "", t));
		ok("onMediaPlay", mrcp.MediaPlay(UUID, t));
		state("PLAYING");
		ok("onMediaStop", mrcp.MediaStop(UUID, t));
	}
}
