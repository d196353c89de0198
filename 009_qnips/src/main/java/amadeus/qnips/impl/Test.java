/*
 * Sends one GET request to the POS API when main runs and prints what comes back. getConnection
 * builds the address from getBaseUrl(), sends it with a DevKey header through a JAX-RS client, and
 * writes the status, headers and body to standard output.
 */
package amadeus.qnips.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class Test {

	private void getConnection() {

		Client client = ClientBuilder.newClient();

		// The base is joined to the path by plain concatenation. The configured base must
		// therefore end with "/", or the last segment of the base would run straight into
		// "trackingUnits".
		String url = getBaseUrl() + "trackingUnits?qnipsUserName=test&outletId=1";
		String urlstr = getBaseUrl() + "merchants/m.till/info";
		
		String apiKey = "";
		
		
		WebTarget target = client.target(url);
 
		Response response = target.request(MediaType.TEXT_PLAIN_TYPE)
				.header("Accept", MediaType.APPLICATION_JSON)
				.header("DevKey", apiKey)
				.get();
		
		System.out.println("status: " + response.getStatus());
		System.out.println("headers: " + response.getHeaders());
		// readEntity consumes the response stream, so the body can be read only once.
		System.out.println("body:" + response.readEntity(String.class));
		
		
	}
	
	
	/**
	 * The address of the Qnips POS API: the setting qnips.url (system property, else the file
	 * qnips.properties on the class path), else the prelive server.
	 */
	static String getBaseUrl() {
		Properties settings = new Properties();
		try (InputStream in = Test.class.getClassLoader().getResourceAsStream("qnips.properties")) {
			if (in != null) {
				settings.load(in);
			}
		} catch (IOException e) {
			// When reading fails, the stack trace is printed and the empty settings fall through
			// to the next source of the address.
			e.printStackTrace();
		}
		return System.getProperty("qnips.url", settings.getProperty("qnips.url", "http://pos.prelive.qnips.com/api/pos/v3/"));
	}

	public static void main(String[] args) {

		Test ts = new Test();
		
		ts.getConnection();
		
		
	}
	
	
	
}
