/*
 * Stand-in for the risky-venue distribution server that RiskyVenuesWorker fetches, which can't be
 * reached from here. It serves a JSON file over HTTPS on 127.0.0.1:443 at the worker's URL path,
 * re-reading the file on each request, with the certificate in stubs/server.p12 (made for the
 * server's host name). stubs/hosts, given to the JVM as -Djdk.net.hosts.file, points that name
 * here, and stubs/truststore.p12 trusts the certificate. A missing file answers 404.
 * Run from the project folder: java stubs/RiskyVenuesServer.java stubs/risky-venues.json
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RiskyVenuesServer
{
	public static HttpsServer start(final Path venuesFile) throws Exception
	{
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/server.p12"))
		{
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, password);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/distribution/risky-venues", exchange ->
		{
			byte[] body = Files.exists(venuesFile) ? Files.readAllBytes(venuesFile) : new byte[0];
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		start(Paths.get(args[0]));
		System.out.println("Serving " + args[0] + " at https://127.0.0.1:443/distribution/risky-venues");
	}
}
