/*
 * A single handler routes every request by path on a pool of daemon threads. Each request lists
 * the folder's .wav files again, sorted by name, so the feed, status page and stream follow the
 * folder's current contents. Stream connections update the listener count, the peak and the set of
 * client addresses that the status page reads.
 */
package com.mivorio.dev702818.app766183;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the web servers the sample playlists name, on this machine only: it serves the audio
 * files of a folder (/audio/NAME), a podcast RSS 2.0 feed of that folder (/podcast.xml), and a
 * SHOUTcast v1 station that loops the folder's first file (/stream) with its status page (/7.html,
 * for browser agents), whose numbers come from the open stream connections.
 * Settings: stub.port (8765), stub.media (stubs/media), stub.capacity (32).
 */
public final class StubServer {
	private final HttpServer server;
	private final File folder;
	private final int capacity = Integer.getInteger("stub.capacity", 32);
	private final AtomicInteger listeners = new AtomicInteger();
	private final AtomicInteger peak = new AtomicInteger();
	private final Set<String> clients = new HashSet<String>();

	private StubServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
	}

	/**
	 * Starts the server on the configured port and folder.
	 */
	public static StubServer start() throws IOException {
		StubServer stub = new StubServer(Integer.getInteger("stub.port", 8765),
				new File(System.getProperty("stub.media", "stubs/media")).getAbsoluteFile());
		stub.server.start();
		return stub;
	}

	public void stop() {
		server.stop(0);
	}

	public String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	private File[] files() {
		File[] files = folder.listFiles(f -> f.isFile() && f.getName().endsWith(".wav"));
		Arrays.sort(files);
		return files;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String agent = exchange.getRequestHeaders().getFirst("User-Agent");
			if (path.startsWith("/audio/")) {
				File file = new File(folder, path.substring("/audio/".length()));
				if (!file.isFile() || !file.getParentFile().equals(folder)) {
					reply(exchange, 404, "text/html", "<html><body>Not found</body></html>");
				} else {
					reply(exchange, 200, "audio/x-wav", Files.readAllBytes(file.toPath()));
				}
			} else if (path.equals("/podcast.xml")) {
				reply(exchange, 200, "application/rss+xml; charset=UTF-8", feed());
			} else if (path.equals("/7.html") && agent != null && agent.startsWith("Mozilla")) {
				reply(exchange, 200, "text/html", "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
						+ listeners.get() + "," + (files().length > 0 ? 1 : 0) + "," + peak.get() + "," + capacity + ","
						+ uniqueClients() + "," + bitrate() + "," + nowStreaming().replace("&", "&amp;") + "</body></html>");
			} else if (path.equals("/stream") || path.equals("/7.html")) {
				stream(exchange);
			} else {
				reply(exchange, 404, "text/html", "<html><body>Not found</body></html>");
			}
		} finally {
			exchange.close();
		}
	}

	private synchronized int uniqueClients() {
		return clients.size();
	}

	private String feed() {
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
				+ "<title>Stub podcast</title><link>" + url("/") + "</link><description>Files of " + folder.getName() + "</description>");
		for (File file : files()) {
			String name = file.getName().substring(0, file.getName().length() - 4);
			xml.append("<item><title>").append(name.replace('_', ' ')).append("</title>")
					.append("<description>Episode ").append(name).append("</description>")
					.append("<itunes:author>Stub server</itunes:author>")
					.append("<pubDate>").append(rfc822.format(new Date(file.lastModified()))).append("</pubDate>")
					.append("<enclosure url=\"").append(url("/audio/" + file.getName())).append("\" length=\"")
					.append(file.length()).append("\" type=\"audio/x-wav\"/></item>");
		}
		return xml.append("</channel></rss>").toString();
	}

	/**
	 * The station always plays the folder's first file.
	 */
	private String nowStreaming() {
		File[] files = files();
		return files.length == 0 ? "" : files[0].getName().substring(0, files[0].getName().length() - 4).replace('_', ' ');
	}

	/**
	 * The first file's bitrate in kbps, from its WAV header.
	 */
	private int bitrate() throws IOException {
		File[] files = files();
		if (files.length == 0) {
			return 0;
		}
		byte[] head = Arrays.copyOf(Files.readAllBytes(files[0].toPath()), 32);
		int byteRate = (head[28] & 0xff) | (head[29] & 0xff) << 8 | (head[30] & 0xff) << 16 | (head[31] & 0xff) << 24;
		return byteRate * 8 / 1000;
	}

	/**
	 * Loops the first file's samples for at most stub.streamSeconds (30), while the client reads.
	 */
	private void stream(HttpExchange exchange) throws IOException {
		File[] files = files();
		if (files.length == 0 || listeners.get() >= capacity) {
			reply(exchange, 503, "text/html", "<html><body>Unavailable</body></html>");
			return;
		}
		byte[] wav = Files.readAllBytes(files[0].toPath());
		synchronized (this) {
			clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
		// A SHOUTcast station keeps sending until the listener leaves, but here each connection
		// ends after stub.streamSeconds, which is 30 unless set.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("stub.streamSeconds", 30);
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			exchange.getResponseHeaders().set("icy-name", "Stub station");
			// A SHOUTcast v1 server answers with an ICY 200 OK status line, but this one sends
			// HTTP 200 with a chunked body (length 0) that carries WAV data rather than MP3 or
			// AAC.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(wav, 0, 44);
			while (System.currentTimeMillis() < end) {
				out.write(wav, 44, wav.length - 44);
				out.flush();
				Thread.sleep(900);
			}
		} catch (IOException | InterruptedException e) {
			// The listener went away
		} finally {
			listeners.decrementAndGet();
		}
	}

	private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
		reply(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	/**
	 * Runs the server until the process is stopped.
	 */
	public static void main(String[] args) throws Exception {
		StubServer stub = start();
		System.out.println("Stub server on " + stub.url("/"));
		Thread.currentThread().join();
	}
}
