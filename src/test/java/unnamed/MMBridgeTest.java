/*
 * Tests MMBridge and AdState against the local test server. Each bridge test first writes a
 * dynamic_parameters.txt into files/<name>/XmlChannel under TestServer's data folder, then builds
 * an MMBridge on that folder. It then polls createUrl for up to 10 seconds until the expected
 * parameters appear. The page-view test counts MMPage log lines with debug on, and the event test
 * acts as the server itself on a loopback socket.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorbelix.newdjgtx.TestHost;
import com.lorbelix.newdjgtx.TestServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MMBridgeTest {
	static final String BASE = TestHost.BASE;

	@Test
	public void aBlankLineInTheServerParametersSkipsOnlyThatLine() throws Exception {
		// Waiting for b=2, the line after the blank one, and then checking a=1 shows that the
		// lines on both sides of the blank line were read.
		MMBridge bridge = bridge("mm21", "a=1\n\nb=2\n");
		TestHost.waitFor("the parameter after the blank line", 10000, () -> bridge.createUrl("x").contains("&b=2"));
		assertTrue(bridge.createUrl("x").contains("&a=1"));
	}

	@Test
	public void aUrlParameterIsFetchedWithTheUserAgentAndModelInIt() throws Exception {
		file("mm40/value.txt", "fetched");
		// ua and model are URLs into the test server with {base} and ${...} placeholders; the test
		// passes once both come back as value.txt's text, "fetched".
		MMBridge bridge = bridge("mm40", "deviceUserAgent=Mozilla/5.0 (Linux; U)\ndeviceBrandModel=XIAOMI.MI 2S\n"
				+ "ua={base}/files/mm40/value.txt?ua=${deviceUserAgent}\nmodel={base}/files/mm40/value.txt?m=${deviceBrandModel}\n");
		TestHost.waitFor("the fetched values", 10000,
				() -> bridge.createUrl("x").contains("&ua=fetched") && bridge.createUrl("x").contains("&model=fetched"));
	}

	@Test
	public void pagesOfTwoGuidsEachSendTheirPageViewFromOneScreen() throws Exception {
		MMBridge bridge = bridge("mm41", "");
		bridge.setDebug(true);
		bridge.getPage("guid1").sendPageViewRequest(RuntimeEnvironment.getApplication());
		bridge.getPage("guid2").sendPageViewRequest(RuntimeEnvironment.getApplication());
		// Waits until two requestUrl lines ending in contextGuid=guid1 or contextGuid=guid2 are
		// logged.
		TestHost.waitFor("both page views", 10000, () -> ShadowLog.getLogsForTag("MMPage").stream()
				.filter(l -> l.msg.startsWith("requestUrl=") && l.msg.matches(".*contextGuid=guid[12]")).count() == 2);
	}

	@Test
	public void anEventRequestLetsGoOfItsConnection() throws Exception {
		// Port 0 lets the system pick a free port, and the backlog of 1 allows a single pending
		// connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new AdState.EventRequestThread(new AdState(null), "http://127.0.0.1:" + server.getLocalPort() + "/event").start();
			try (Socket s = server.accept()) {
				s.setSoTimeout(10000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// Reads and drops the request up to the blank line that ends its headers.
				while (!in.readLine().isEmpty()) {
				}
				// Content-Length 2 tells the client where the body ends without the server closing
				// the socket.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
				// -1 means the client closed its side after the reply; otherwise the read blocks
				// until the 10-second timeout and the test fails.
				assertEquals(-1, in.read());
			}
		}
	}

	/** A bridge to the stub server's folder files/name, which serves params as the dynamic parameters. */
	static MMBridge bridge(String name, String params) throws Exception {
		file(name + "/XmlChannel/dynamic_parameters.txt", params);
		return new MMBridge(BASE.substring("http://".length()) + "/files/" + name);
	}

	/**
	 * Writes the text as UTF-8, creating missing folders and replacing any existing file.
	 */
	static void file(String name, String text) throws Exception {
		File f = new File(TestServer.dataDir(), "files/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
