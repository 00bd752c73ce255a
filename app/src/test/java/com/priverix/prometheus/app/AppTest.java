/*
 * Starts the assembled program, target/app.jar, on a free loopback port, scrapes /metrics and
 * stops it as Ctrl-C does.
 */
package com.priverix.prometheus.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class AppTest {

	@Test
	void servesMetricsOnTheConfiguredPortAndStopsTheComponentsOnExit() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free loopback port, and the socket closes at the
		// end of the block so that the app can bind it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		File log = new File("target/app-test.log");
		// Uses the Java installation running the test and sends output and errors to the one log
		// that the failure message names.
		Process app = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-Dorg.osgi.service.http.port=" + port, "-jar", "target/app.jar")
			.redirectErrorStream(true)
			.redirectOutput(log)
			.start();
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/metrics")).build();
			HttpClient client = HttpClient.newHttpClient();
			HttpResponse<String> response = null;
			// Polls until an answer other than 404 arrives: a ConnectException means nothing
			// listens yet, a 404 means the server runs but /metrics is not registered yet.
			for (int tries = 0; response == null || response.statusCode() == 404; tries++) {
				// Gives up after 120 tries 500 ms apart, about a minute, or as soon as the process
				// has exited.
				assertTrue(tries < 120 && app.isAlive(), "no /metrics, see target/app-test.log");
				Thread.sleep(500);
				try {
					response = client.send(request, HttpResponse.BodyHandlers.ofString());
				} catch (ConnectException e) {
					// not listening yet
				}
			}
			assertEquals(200, response.statusCode());
			assertEquals("text/plain; version=0.0.4; charset=utf-8", response.headers().firstValue("Content-Type").get());
			assertTrue(response.body().contains("priverix_server_status 1.0"));
			assertTrue(response.body().contains("# TYPE priverix_used_memory_bytes gauge"));
		} finally {
			// destroy asks the process to terminate, so its shutdown hooks run as on Ctrl-C, and
			// waitFor holds the log check below until the process has exited.
			app.destroy();
			app.waitFor();
		}
		assertTrue(Files.readString(log.toPath()).contains("server status metric source stopped"));
	}

}
