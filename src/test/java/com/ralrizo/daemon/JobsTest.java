package com.ralrizo.daemon;

import static com.ralrizo.daemon.TestServer.USER_DIR;
import static com.ralrizo.daemon.TestServer.product;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.Test;

import com.ralrizo.common.DateUtil;

/** Each program as its main joins it, against the tests' server; the started jars run through stubs/cmd.exe. */
public class JobsTest {

	@Test
	public void crawlerClientStartsTheFirstProductChangedInSiteAndPrice() throws Exception {
		// ABL changed only its site and KOR nothing, so ALI, the first with both flags Y, is
		// started, and BRD after it stays N.
		TestServer server = TestServer.start(
				product("KOR", "KOR.jar", "N", "N", "C"),
				product("ABL", "ABL.jar", "Y", "N", "N"),
				product("ALI", "ALI.jar", "Y", "Y", "N"),
				product("BRD", "BRD.jar", "Y", "Y", "N"));
		CrawlerClient.main(new String[0]);
		assertTrue(server.requests.contains("GET /resources/crawler/ALI.jar"));
		assertTrue(new File(USER_DIR, "ALI.jar").length() > 0);
		// The jar runs in a process of its own, so the test polls until its crawEnd has arrived.
		server.waitFor("the started ALI.jar to end its crawl", () -> "C".equals(server.products.get("ALI").getString("checkStatus")));
		assertEquals("N", server.products.get("BRD").getString("checkStatus"));
	}

	@Test
	public void crawlerClientExCrawlsEachCandidateUntilC() throws Exception {
		TestServer server = TestServer.start(
				product("WRK", "WRK.jar", "Y", "Y", "W"),
				product("EMP", "", "Y", "Y", "N"),
				product("KOR", "KOR.jar", "N", "N", "C"),
				product("GONE", "GONE.jar", "Y", "Y", "N"),
				product("ALI", "ALI.jar", "Y", "Y", "N"));
		// at first the server has no GONE.jar, then it can't tell ALI's status
		server.missing.addAll(Arrays.asList("GONE.jar", "ALI"));
		// The daemon never returns, so it runs on its own thread until stop.
		Thread daemon = TestServer.run(() -> CrawlerClientEx.main(new String[0]));
		server.waitFor("a download that failed", () -> server.output().contains("downloading complete .. N"));
		server.missing.remove("GONE.jar");
		server.waitFor("a status that couldn't be read", () -> server.output().contains("상태값 확인 :  ("));
		server.missing.remove("ALI");
		server.waitFor("a round with no candidate", () -> server.output().contains("크롤링 대상 상품수 :: 0"));
		TestServer.stop(daemon);
		// WRK is already working, EMP has no file name and KOR is unchanged, so none of them gets
		// a PUT. GONE and ALI each get one start and one end.
		assertEquals(Arrays.asList("PUT /api/products/GONE/crawStart", "PUT /api/products/GONE/crawEnd",
				"PUT /api/products/ALI/crawStart", "PUT /api/products/ALI/crawEnd"),
				server.requests.stream().filter(request -> request.startsWith("PUT")).collect(Collectors.toList()));
		assertTrue(server.output().contains("크롤링 완료 :: ALI.jar"));
	}

	@Test
	public void crawlerPilotCountsDown() throws Exception {
		TestServer server = TestServer.start();
		Thread pilot = TestServer.run(() -> CrawlerPilot.main(new String[0]));
		// Seeing the count 4 means the round of the fifth jar has finished.
		server.waitFor("the next jar", () -> server.output().contains("총리스트개수 :: 4"));
		TestServer.stop(pilot);
		assertTrue(server.output().contains("총리스트개수 :: 5"));
		assertTrue(server.output().contains("jarName5해당 JAR 크롤링 완료"));
	}

	@Test
	public void downloadExDownloadsEveryJarAndLogs() throws Exception {
		TestServer server = TestServer.start(
				product("ABL", "ABL.jar", "Y", "Y", "N"),
				product("EMP", "", "Y", "Y", "N"),
				product("KOR", "KOR.jar", "N", "N", "C"));
		DownloadEx.main(new String[0]);
		// EMP, with an empty file name, is skipped, while KOR is fetched even though it is
		// unchanged.
		assertEquals(Arrays.asList("GET /api/productList", "GET /api/file/download?filename=ABL.jar", "GET /api/file/download?filename=KOR.jar"),
				server.requests);
		assertTrue(new File(USER_DIR, "ABL.jar").length() > 0);
		assertTrue(new File(USER_DIR, "KOR.jar").length() > 0);
		// The log is named after today's date as yyyyMMdd.
		assertTrue(new File(USER_DIR, DateUtil.formatString(new Date(), "yyyyMMdd") + ".log").length() > 0);
	}

	@Test
	public void monitoringExStartsEachJarUntilSuccess() throws Exception {
		TestServer server = TestServer.start(
				product("EMP", "", "Y", "Y", "N"),
				product("GONE", "GONE.jar", "N", "N", "C"),
				product("ABL", "ABL.jar", "N", "N", "C"));
		server.missing.add("GONE.jar");
		Thread monitor = TestServer.run(() -> MonitoringEx.main(new String[0]));
		server.waitFor("the end of a round", () -> server.output().contains("totalCount :: 1"));
		TestServer.stop(monitor);
		assertTrue(server.requests.containsAll(Arrays.asList("GET /api/file/download?filename=ABL.jar",
				"PUT /api/products/ABL/monitorStart", "PUT /api/products/ABL/monitorSuccess")));
		assertFalse(server.requests.toString().contains("EMP"));
		// GONE is asked for but, with no jar served, it is never marked as started.
		assertTrue(server.requests.contains("GET /api/file/download?filename=GONE.jar"));
		assertFalse(server.requests.contains("PUT /api/products/GONE/monitorStart"));
		assertTrue(server.output().contains("크롤링 완료 :: ABL.jar"));
	}
}
