// Stand-in for a product's crawler jar, which can't be had here. Served under each product's fileName,
// it takes its productId from its own jar's name (ABL_CCR_D001.jar -> ABL_CCR_D001) and reports what
// a real crawler reports when it ends: crawEnd, or monitorSuccess when started with the argument 1.
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;

public class Crawler {

	public static void main(String[] args) throws Exception {
		String jarName = Paths.get(Crawler.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getFileName().toString();
		String productId = jarName.replaceAll("\\.jar$", "");
		String action = args.length > 0 && "1".equals(args[0]) ? "monitorSuccess" : "crawEnd";
		System.out.println("crawler " + productId + " :: " + action);

		HttpURLConnection conn = (HttpURLConnection) new URL("http://www.product-server.example/api/products/" + productId + "/" + action).openConnection();
		conn.setRequestMethod("PUT");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		conn.getOutputStream().write("{}".getBytes("UTF-8"));
		try(InputStream in = conn.getInputStream()) {
			System.out.println("crawler " + productId + " :: " + new String(in.readAllBytes(), "UTF-8"));
		}
	}
}
