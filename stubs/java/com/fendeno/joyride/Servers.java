/*
 * Stand-ins for the servers JoyRide talks to, all on this machine: one small HTTPS server for the
 * messages server (https://messages-server.example/Messages.php) and the upload server
 * (https://files.example/UploadFile.php), and GreenMail, a served package, receiving SMTPS mail
 * on port 465 for smtp.gmail.com. stubs/hosts points those names at this machine and
 * stubs/stand-ins.p12 holds the certificate both present, which the JVM trusts.
 */
package com.fendeno.joyride;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servers {
	static final String KEYSTORE = "stubs/stand-ins.p12";
	static final char[] PASSWORD = "joyride".toCharArray();
	/** At most this many recent messages go back to the app, which takes fewer than 40 lines. */
	static final int RECENT = 10;

	/** The conversation kept by the messages server: {id, sender, message}. */
	public final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());
	/** Where the upload server keeps the files it is sent, under the names sent. */
	public final File uploads;
	public GreenMail mail;
	private HttpsServer https;

	public Servers(File uploads) {
		this.uploads = uploads;
	}

	public Servers start() throws Exception {
		uploads.mkdirs();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(KEYSTORE);
		keys.load(in, PASSWORD);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.setExecutor(Executors.newCachedThreadPool());
		https.createContext("/Messages.php", this::messages);
		https.createContext("/UploadFile.php", this::upload);
		https.start();

		System.setProperty("greenmail.tls.keystore.file", KEYSTORE);
		System.setProperty("greenmail.tls.keystore.password", "joyride");
		System.setProperty("greenmail.tls.key.password", "joyride");
		mail = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
		return this;
	}

	public void stop() {
		if (https != null)
			https.stop(0);
		if (mail != null)
			mail.stop();
	}

	/** Another user posts to the conversation. */
	public void post(String sender, String message) {
		synchronized (messages) {
			messages.add(new String[] { Integer.toString(messages.size() + 1), sender, message });
		}
	}

	// POST email=...&msg=...: a non-empty msg joins the conversation; the answer is the recent
	// messages, one a line, as id=;=sender=;=message.
	private void messages(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		String msg = form.containsKey("msg") ? form.get("msg").trim() : "";
		if (!msg.isEmpty())
			post(form.containsKey("email") ? form.get("email") : "", msg);
		StringBuilder answer = new StringBuilder();
		synchronized (messages) {
			for (String[] m : messages.subList(Math.max(0, messages.size() - RECENT), messages.size()))
				answer.append(m[0]).append("=;=").append(m[1]).append("=;=").append(m[2]).append("\r\n");
		}
		reply(exchange, 200, answer.toString());
	}

	// A multipart/form-data POST: the part with a filename is kept under that name.
	private void upload(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = read(exchange.getRequestBody());
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) {
			reply(exchange, 400, "Not multipart");
			return;
		}
		String boundary = "--" + type.substring(b + 9).replace("\"", "");
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("filename=\"");
			if (head < 0 || name < 0 || name > head)
				continue;
			String fileName = new File(part.substring(name + 10, part.indexOf('"', name + 10))).getName();
			String content = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			// Written beside the folder, then moved in whole: a file that shows is complete.
			File whole = File.createTempFile("upload", ".part", uploads.getAbsoluteFile().getParentFile());
			Files.write(whole.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
			Files.move(whole.toPath(), new File(uploads, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
			reply(exchange, 200, "File uploaded: " + fileName);
			return;
		}
		reply(exchange, 400, "No file");
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
