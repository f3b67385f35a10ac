package com.obrerio.service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;

/**
 * Starts the server once, as main starts it, and talks HTTP to it over a plain socket so that
 * the client's address can be chosen. The working directory is target/dws/wrapper.
 */
public final class TestServer {
	public static final int PORT = 18091;
	public static final File BASE = new File("..").getAbsoluteFile();
	public static final File BOOKS = new File(BASE, "books");
	/**
	 * This becomes true only once a connection succeeds. A failed start therefore leaves it false,
	 * and the next call builds another server.
	 */
	private static boolean started = false;
	// held, as the WrapperManager holds its listener: the server stops when it is finalized
	private static DWSDataServer server;

	public static synchronized void start() throws Exception {
		if (started) return;
		BOOKS.mkdirs();
		server = new DWSDataServer();
		server.start(new String[] {String.valueOf(PORT), "5", BOOKS.getAbsolutePath()});
		// Polls up to 100 times, 100 ms apart, which is about 10 s. If the server never listens,
		// start returns without an error.
		for (int i = 0; i < 100 && !started; i++) {
			try {
				new Socket("127.0.0.1", PORT).close();
				started = true;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	/** Sends the name/value pairs as a form POST from the given local address; answers {status, body}. */
	public static String[] postFrom(String from, String path, String... params) throws Exception {
		StringBuffer body = new StringBuffer();
		// Params must come as name/value pairs. An odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8"))
				.append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		byte[] data = body.toString().getBytes("UTF-8");
		Socket socket = new Socket();
		try {
			// Binding to from sets the client address the server sees. Port 0 lets the system pick
			// the port.
			socket.bind(new InetSocketAddress(from, 0));
			// An IPv6 source can only reach an IPv6 peer, so an address with a colon connects to
			// ::1.
			socket.connect(new InetSocketAddress(from.indexOf(':') == -1 ? "127.0.0.1" : "::1", PORT));
			socket.setSoTimeout(30000);
			OutputStream out = socket.getOutputStream();
			// With HTTP/1.0 the server closes the connection after answering, and that close is
			// what ends the read loop.
			out.write(("POST " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n"
				+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes("UTF-8"));
			out.write(data);
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) all.write(buf, 0, n);
			String text = all.toString("UTF-8");
			int split = text.indexOf("\r\n\r\n");
			// The status is characters 9 to 11, e.g. "200" from "HTTP/1.1 200 OK". The body is
			// everything after the first blank line, or "" when there is none.
			return new String[] {text.substring(9, 12), split < 0 ? "" : text.substring(split + 4)};
		} finally {
			socket.close();
		}
	}

	public static String[] post(String path, String... params) throws Exception {
		return postFrom("127.0.0.1", path, params);
	}
}
