package com.ralrizo.daemon;

import static com.ralrizo.daemon.TestServer.USER_DIR;
import static com.ralrizo.daemon.TestServer.product;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/** The choices and error paths the programs rest on. */
public class RulesTest {

	/**
	 * This keeps the list's order, so the assertions check the order too.
	 */
	static List<String> productIds(JSONArray crawlingList) {
		List<String> productIds = new ArrayList<String>();
		for(Object object : crawlingList) {
			productIds.add(((JSONObject) object).getString("productId"));
		}
		return productIds;
	}

	@Test
	public void monitoringExTakesTheProductIdsGivenOrEveryProductWithAFileName() throws Exception {
		TestServer.start(
				product("ABL_CCR_D001", "ABL_CCR_D001.jar", "Y", "Y", "N"),
				product("BRD_X002", "", "Y", "Y", "N"),
				product("KOR_M003", "KOR_M003.jar", "N", "N", "C"),
				product("ALI00099", "ALI00099.jar", "Y", "Y", "W"),
				product("ALI000991", "ALI000991.jar", "Y", "Y", "N"));
		// With no arguments, every product with a non-empty file name is taken. With arguments,
		// only exact matches are taken, in server order rather than argument order, so ALI000991
		// is not taken for ALI00099.
		assertEquals(Arrays.asList("ABL_CCR_D001", "KOR_M003", "ALI00099", "ALI000991"), productIds(MonitoringEx.getCrawlingLIst(new String[0])));
		assertEquals(Arrays.asList("KOR_M003", "ALI00099"), productIds(MonitoringEx.getCrawlingLIst(new String[] {"ALI00099", "KOR_M003"})));
	}

	@Test
	public void downloadExWithPDownloadsOnlyTheMatchingJars() throws Exception {
		TestServer server = TestServer.start(
				product("ABL_CCR_D001", "ABL_CCR_D001.jar", "Y", "Y", "N"),
				product("KOR_M003", "KOR_M003.jar", "N", "N", "C"));
		// M003 picks KOR_M003 and leaves ABL_CCR_D001, with only the list request before it.
		DownloadEx.main(new String[] {"-p=M003"});
		assertEquals(Arrays.asList("GET /api/productList", "GET /api/file/download?filename=KOR_M003.jar"), server.requests);
	}

	@Test
	public void aJarTheServerDoesNotHaveIsNeitherKeptNorStarted() throws Exception {
		TestServer server = TestServer.start(product("ALI00099", "ALI00099.jar", "N", "N", "C"));
		String crawlerUrl = "http://www.crawler-server.example/resources/crawler/NONE.jar";
		String productUrl = "http://www.product-server.example/api/file/download?filename=NONE.jar";
		// For each program, a download of a name the server lacks answers N.
		assertEquals("N", CrawlerClient.fileUrl(crawlerUrl, USER_DIR + "/NONE1.jar"));
		assertEquals("N", CrawlerClientEx.fileUrl(crawlerUrl, USER_DIR + "/NONE2.jar"));
		assertEquals("N", MonitoringEx.fileUrl(productUrl, USER_DIR + "/NONE3.jar"));
		assertEquals("N", DownloadEx.fileUrl2(productUrl, "NONE.jar"));

		CrawlerClient.main(new String[0]); // no product changed: no jar name
		assertFalse(server.output().contains("step2"));
		// The failed downloads must leave no jar behind.
		assertEquals(Arrays.asList(), Arrays.asList(new File(USER_DIR).list((dir, name) -> name.endsWith(".jar"))));
	}
}
