package com.ralrizo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.junit.Test;

import com.ralrizo.daemon.TestServer;

import net.sf.json.JSONObject;

public class HttpClientUtilTest {

	static final String UNKNOWN = "http://www.product-server.example/api/productById/NONE";

	/**
	 * The 60 s limit leaves room for the 10 s read timeout of the stalled call.
	 */
	@Test(timeout = 60000)
	public void answersSuccessFalseWhenTheServerStallsOrAnswersAnError() throws Exception {
		TestServer.start();
		JSONObject error = HttpClientUtil.sendGET(UNKNOWN);
		assertFalse(error.getBoolean("success"));
		assertTrue(error.getString("message").contains("404"));

		// The proxy port is pointed at a socket that never answers, and it is put back afterwards
		// for the other tests.
		String proxyPort = System.getProperty("http.proxyPort");
		try(ServerSocket stalled = new ServerSocket(0)) { // takes the connection and never answers
			System.setProperty("http.proxyPort", String.valueOf(stalled.getLocalPort()));
			// Only the read timeout can end this call.
			assertFalse(HttpClientUtil.sendPUT("http://www.crawler-server.example/api/products/ALI/crawStart", "{}").getBoolean("success"));
		}finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
	}

	@Test
	public void repeatCallRepeatsThenThrowsNamingTheCall() throws Exception {
		TestServer server = TestServer.start();
		try {
			HttpClientUtil.repeatCall("GET", UNKNOWN, "");
			fail("no exception");
		}catch(Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("GET " + UNKNOWN));
		}
		// Each failed attempt is one request, so the count must equal REPEAT_COUNT.
		assertEquals(HttpClientUtil.REPEAT_COUNT, server.requests.size());
	}
}
