/*
 * Tests the game's DownPathFile call, which takes a JSON map of relative path to version. Each
 * file is downloaded through the JVM's HTTP proxy setting into the preload dir's temp folder, and
 * the files are then copied into the preload dir. The game gets patchDownProgress JSON per file
 * and then patchDownComplete. The local server logs each request and can answer 404 or cut a body
 * short, so skipping and cleanup can be checked. Downloads finish on another thread, so the helper
 * polls for completion.
 */
package com.d427249.klxq;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's "DownPathFile", served by a local server that the JDK's proxy settings point at. */
@RunWith(RobolectricTestRunner.class)
public class PatchDownloadTest {

	private HttpServer server;
	/**
	 * Each request as path?query in arrival order, for example /publish/d427/resource/a.json?v=3.
	 */
	private final List<String> requested = new ArrayList<String>();

	@Before
	public void serve() throws Exception {
		// Port 0 takes any free port; the real port is read back for the proxy setting.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requested.add(path + "?" + exchange.getRequestURI().getQuery());
			byte[] body = ("served " + path).getBytes("UTF-8");
			// Paths holding "missing" get 404; paths holding "broken" get a chunked reply (length
			// 0) that is cut off after part of the body.
			exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("broken") ? 0 : body.length);
			exchange.getResponseBody().write(body);
			if (path.contains("broken")) {
				exchange.getResponseBody().flush();
				// Throwing from the handler makes the server drop the connection without ending
				// the chunked body, so the client sees a cut-off download.
				throw new java.io.IOException("connection lost");
			}
			exchange.close();
		});
		server.start();
		// The game's host is reached through this proxy, so any host lands here and the request
		// path stays intact; these JVM-wide properties are cleared in stop.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
		PatchHandler.getInstance().deletePatch();
	}

	private static List<String> downPathFile(boolean writePermission, String message) throws Exception {
		return downPathFile(Game.engine(Game.start(writePermission)), message);
	}

	private static List<String> downPathFile(EgretNativeAndroid engine, String message) throws Exception {
		// Cleared first, so a reused engine counts only this call's messages.
		engine.sentToGame.clear();
		engine.externalInterfaces.get("DownPathFile").callback(message);
		// Polls up to 100 × 50 ms = 5 s for completion, whose text ends in a space because its
		// message is empty; the copy-on-write list may be read while the download thread adds to
		// it.
		for (int i = 0; i < 100 && !engine.sentToGame.contains("patchDownComplete "); i++)
			Thread.sleep(50);
		return engine.sentToGame;
	}

	private static String preloaded(String path) throws Exception {
		return new String(Files.readAllBytes(new File(PatchHandler.getInstance().getPreloadDir() + path).toPath()), "UTF-8");
	}

	private static JSONObject progress(String sent) throws Exception {
		assertTrue(sent.startsWith("patchDownProgress "));
		return new JSONObject(sent.substring("patchDownProgress ".length()));
	}

	@Test
	public void downloadsEachFileThenCopiesIntoPreloadDir() throws Exception {
		// Two files give progress with current 1, then 2, with total 2, then completion: three
		// messages.
		List<String> sent = downPathFile(true, "{\"resource/a.json\": 3, \"resource/patchCfg.json\": 4}");

		assertEquals(3, sent.size());
		JSONObject first = progress(sent.get(0));
		JSONObject second = progress(sent.get(1));
		assertEquals(1, first.getInt("current"));
		assertEquals(2, second.getInt("current"));
		assertEquals(2, second.getInt("total"));
		assertEquals("patchDownComplete ", sent.get(2));
		// Each path is requested under /publish/d427/ with its version as the v query.
		assertEquals("[/publish/d427/resource/a.json?v=3, /publish/d427/resource/patchCfg.json?v=4]", requested.toString());
		assertEquals("served /publish/d427/resource/a.json", preloaded("resource/a.json"));
		assertEquals("served /publish/d427/resource/patchCfg.json", preloaded("resource/patchCfg.json"));
		// The temp folder used while downloading is removed once the copy is done.
		assertFalse(new File(PatchHandler.getInstance().getPreloadDir() + "temp").exists());
	}

	@Test
	public void pathOutsideTempIsIgnoredAndMissingFileSkipped() throws Exception {
		// "../x" would leave the temp folder, so it is neither requested nor counted, leaving
		// total 2; the 404 file still gets a progress message but is not copied.
		List<String> sent = downPathFile(true, "{\"../x\": 1, \"resource/missing.json\": 1, \"resource/b.json\": 2}");

		assertEquals("[/publish/d427/resource/missing.json?v=1, /publish/d427/resource/b.json?v=2]", requested.toString());
		assertEquals(3, sent.size());
		assertEquals(2, progress(sent.get(1)).getInt("total"));
		assertEquals("served /publish/d427/resource/b.json", preloaded("resource/b.json"));
		assertFalse(new File(PatchHandler.getInstance().getPreloadDir() + "resource/missing.json").exists());
		assertEquals("patchDownComplete ", sent.get(2));
	}

	@Test
	public void brokenAndEarlierInterruptedDownloadsLeaveNoPartialFile() throws Exception {
		EgretNativeAndroid engine = Game.engine(Game.start(true));
		// A partial file from an earlier interrupted run sits in temp and must be replaced by the
		// full download.
		File leftover = new File(PatchHandler.getInstance().getPreloadDir() + "temp/resource/a.json");
		leftover.getParentFile().mkdirs();
		Files.write(leftover.toPath(), "partial".getBytes("UTF-8"));

		// broken.json fails mid-body yet still yields a progress message, and the batch goes on to
		// a.json.
		List<String> sent = downPathFile(engine, "{\"resource/broken.json\": 1, \"resource/a.json\": 3}");

		assertEquals(3, sent.size());
		assertEquals("patchDownComplete ", sent.get(2));
		assertEquals("served /publish/d427/resource/a.json", preloaded("resource/a.json"));
		assertFalse(new File(PatchHandler.getInstance().getPreloadDir() + "resource/broken.json").exists());
	}

	@Test
	public void nothingToDownloadCompletesAtOnce() throws Exception {
		// No write permission, an empty map and unparsable text each send only completion and make
		// no request.
		assertEquals("[patchDownComplete ]", downPathFile(false, "{\"resource/a.json\": 3}").toString());
		assertEquals("[patchDownComplete ]", downPathFile(true, "{}").toString());
		assertEquals("[patchDownComplete ]", downPathFile(true, "not json").toString());
		assertTrue(requested.isEmpty());
	}
}
