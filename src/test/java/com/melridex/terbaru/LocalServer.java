/*
 * Serves fixed HTTP responses from the JDK HttpServer bound to loopback, so the tests can point
 * playlist and stream code at real URLs. Each route registers a handler that counts the request,
 * sets the content type and writes the whole body. url builds addresses from the host and port
 * actually bound.
 */
package com.melridex.terbaru;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small HTTP server on the loopback address for the tests: each route answers with a fixed
 * status, content type and body. Close it at the end of the test.
 */
final class LocalServer implements AutoCloseable {
	private final HttpServer server;
	/** Requests answered so far, over all routes. */
	final AtomicInteger requests = new AtomicInteger();

	LocalServer() throws IOException {
		// Port 0 lets the system pick a free port, and url reports the one it chose.
		this(0);
	}

	/** On a given port, e.g. the station's that the resource arrays name. */
	LocalServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.start();
	}

	LocalServer route(String path, int status, String contentType, byte[] body) {
		server.createContext(path, exchange -> {
			// Counted before the response is sent, so a test can check that a second lookup made
			// no new request.
			requests.incrementAndGet();
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// A length of -1 tells HttpServer there is no body, so an empty array gives a bodiless
			// response. Any other array is sent with its exact length as Content-Length.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return this;
	}

	LocalServer route(String path, int status, String contentType, String body) {
		return route(path, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	/** The address of a path on this server, e.g. url("/7.html"). */
	String url(String path) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		server.stop(0);
	}
}
