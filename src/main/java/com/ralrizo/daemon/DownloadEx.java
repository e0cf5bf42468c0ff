/*
 * Fetches the product list from the product server, keeps the entries that name a jar file, and
 * downloads each jar into the working directory, or only those whose name contains the -p value.
 * main runs getCrawlingLIst, then calls downloads for each entry, which builds the download URL
 * and calls fileUrl2; fileUrl is a streaming alternative that writes to a given path. Every step
 * logs through printOut.
 */
package com.ralrizo.daemon;

import com.ralrizo.common.DateUtil;
import com.ralrizo.common.HttpClientUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class DownloadEx {

	/**
	 * Logs the three counters from data, then returns the products whose fileName is non-empty, in
	 * the server's order.
	 */
	public static JSONArray getCrawlingLIst() throws Exception {
		
		
		JSONArray crawlingList = new JSONArray();				
		JSONObject reqProductList = HttpClientUtil.repeatCall("GET", "http://www.product-server.example/api/productList", "");
		
		JSONObject data = reqProductList.getJSONObject("data");
		printOut("전체 상품수 :: "+data.getString("totalCount"));
		printOut("크롤링중인 상품수 :: "+data.getString("workingCount"));
		printOut("변경된 상품수 :: "+data.getString("changeCount"));
		
		JSONArray productList = data.getJSONArray("productList");
		for(Object object : productList) {
			JSONObject obj = (JSONObject) object;
			if(!(obj.getString("fileName")).isEmpty()) {
				crawlingList.add(obj);
			}
		}
		return crawlingList;
	}
	
	/**
	 * Streams reqUrl into downloadPath in 2048-byte reads and returns "Y" on completion, or "N"
	 * after any exception, which is printed rather than thrown.
	 */
	public static String fileUrl(String reqUrl , String downloadPath) {
		String resultYn = "N";
		
	    OutputStream out = null;
	    URLConnection conn = null;
	    InputStream in = null;
	    int ByteRead, ByteWritten=0;
		try {

	        URL url = new URL(reqUrl);
	        // The target file is opened before the connection, so a failed connection still leaves
	        // an empty file, which the finally block removes.
	        out = new FileOutputStream(downloadPath);

	        conn = HttpClientUtil.withTimeouts(url.openConnection());

	        in = conn.getInputStream();

	        byte[] buf = new byte[2048];
	        int cnt = 0;
	        while((ByteRead = in.read(buf)) != -1) {
	        	out.write(buf, 0, ByteRead);
	        	ByteWritten += ByteRead;

        		cnt++;
        		// Prints a dot every 10 reads and a line break every 1000; for example, 25 reads
        		// print two dots.
        		if( cnt % 10 == 0 ){
    	        	System.out.print(".");	
    	        	if( cnt % 1000 == 0 ){
    	        		System.out.println();
    	        	}
        		}
	        }
	        System.out.println();
	        printOut("Total Size :: " + ByteWritten + " byte");
	        resultYn ="Y";

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
            try {
            	if( in != null ){
            		in.close();
            	}
            	if( out != null ){
            		out.close();
            	}
            } catch (IOException e) {
            	e.printStackTrace();
            }
            // out is non-null only if the target file was created, so only a file this call opened
            // is deleted after a failure.
            if( out != null && "N".equals(resultYn) ){
            	new File(downloadPath).delete();
            }
		}
       	return resultYn;
	}
	
	/**
	 * Saves reqUrl in the working directory under the last path component of jarFileName, so
	 * "lib/x.jar" becomes user.dir/x.jar, and returns "Y" or "N" as fileUrl does.
	 */
	public static String fileUrl2(String reqUrl, String jarFileName) {

		String resultYn = "N";
		String downloadDir = System.getProperty("user.dir");

		String tempFileName = UUID.randomUUID().toString().replace("-", "");
		String tempDownloadPath = downloadDir + "/" + tempFileName;
		String finishedDownloadPath = downloadDir + "/" + new File(jarFileName).getName();

		// download into a temporary file first, then move it over the target jar
		try (InputStream in = HttpClientUtil.withTimeouts(new URL(reqUrl).openConnection()).getInputStream()) {
			printOut("tempFileName: " + tempFileName);
			Files.copy(in, Paths.get(tempDownloadPath), StandardCopyOption.REPLACE_EXISTING);
			// REPLACE_EXISTING lets a new download overwrite a jar of the same name; without it
			// the move fails when that file exists.
			Files.move(Paths.get(tempDownloadPath), Paths.get(finishedDownloadPath),
					StandardCopyOption.REPLACE_EXISTING);
			resultYn = "Y";


			long fileLength = Paths.get(finishedDownloadPath).toFile().length();
			printOut("Total Size :: " + fileLength + " byte");

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// After a successful move the temp file is gone and this does nothing; after a
				// failure it removes the partial download.
				Files.deleteIfExists(Paths.get(tempDownloadPath));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return resultYn;

	}
	

	      
	/**
	 * Each argument must be key=value, or parameters[1] throws before any download starts. Only -p
	 * is read, as a substring filter on fileName: -p=CCR downloads only jars whose name contains
	 * CCR.
	 */
	public static void main(String[] args) throws Exception {
	
		Map<String, String> options = new HashMap<String, String>();
		for (String arg : args) {
			String parameters[] = arg.split("=");
			options.put(parameters[0], parameters[1]);
		}	
		

		String productId = "ABL_CCR_D001";
		String jarFileName = "ABL_CCR_D001.jar";
		printOut("1.1 사용자 경로 :: " + System.getProperty("user.dir"));
		printOut("");
		JSONArray crawlingList = getCrawlingLIst();
		printOut("2. 크롤링 상품리스트 구성");
		printOut("3. 크롤링 상품리스트 카운트 :: " + crawlingList.size());
		printOut("-----------------------------------");
		printOut("4. 전체 다운로드 시작 ");
		for(int i=0; i<crawlingList.size(); i++) {
			JSONObject crawlingListObj = (JSONObject) crawlingList.get(i);
			jarFileName = crawlingListObj.getString("fileName");			
			productId = crawlingListObj.getString("productId");
			

			if (options.containsKey("-p")) {
				if(jarFileName.contains(options.get("-p"))) {
					DownloadEx.downloads(productId ,jarFileName);
				}
			} else {
				DownloadEx.downloads(productId ,jarFileName);
			}
		}
		printOut("5. 전체 다운로드 완료 ");
		System.out.println();
	}
	
	/**
	 * The path logged here is for display only; fileUrl2 picks the written file from jarFileName
	 * alone.
	 */
	private static void downloads(String productId ,String jarFileName) throws Exception {

		printOut("크롤링해야하는 상품ID :: "  + productId);
		printOut("크롤링해야하는 JAR명 :: "  + jarFileName);
		printOut("크롤링실행 !! 별도 런타임실행 !! ");
		printOut("downloading .. " +jarFileName);
		String url = "http://www.product-server.example/api/file/download?filename=" + jarFileName;
		String downloadPath = System.getProperty("user.dir") + "/" + jarFileName;
		printOut("downloadPath :: " + downloadPath);
		String downloadYn = fileUrl2(url, jarFileName);
		printOut("downloading complete .. " + downloadYn);
    
	}
	
    /**
     * Reopens the log in append mode on each call, so each message lands in yyyyMMdd.log for the
     * current day in the working directory.
     */
    private static void printOut(String log) throws Exception{
			
    	String fileName = DateUtil.formatString(new Date(), "yyyyMMdd") +".log";
        String date = DateUtil.formatString(new Date(), "yyyy.MM.dd HH:mm:ss");
        BufferedWriter fw = new BufferedWriter(new FileWriter(fileName, true));
         
        try {
            System.out.println(date + "  " + log);
            fw.write(date + "  " + log);
            fw.newLine();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            fw.flush();
            fw.close();
        }
    }
    
    /**
     * Blocks for sec seconds with one dot per second; zero or a negative sec prints only a line
     * break.
     */
    public static void loading(int sec) throws Exception{
    	
    	for( int i = 1 ; i <= sec ; i++ ){
        	System.out.print(".");
        	Thread.sleep(1 * 1000);
    	}
    	System.out.println();
    }

}
