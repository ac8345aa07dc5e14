/*
 * Builds a multipart/form-data body by hand on an HttpURLConnection: a description part, the bytes
 * of the given stream as a file part, then the closing boundary. Send_Now does the whole exchange
 * as one blocking call. It writes the answer's status and body, or any IOException's stack trace,
 * to MainActivity.logFpw.
 */
package com.fendeno.joyride;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one file to the upload server as a multipart/form-data POST: the file under its name and
 * a description field. The server's answer goes to the log.
 */
public class HttpFileUpload {
	private static final String BOUNDARY = "*****JoyRideBoundary*****";
	private final String url;
	private final String fileName;
	private final String description;

	public HttpFileUpload(String url, String fileName, String description) {
		this.url = url;
		this.fileName = fileName;
		this.description = description;
	}

	/**
	 * The caller opens the stream; it is read to its end and closed here once its bytes are sent.
	 */
	public void Send_Now(FileInputStream fstrm) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// Each part opens with two dashes and the boundary on a line of its own, and a blank
			// line ends the part's headers.
			out.writeBytes("--" + BOUNDARY + "\r\n");
			out.writeBytes("Content-Disposition: form-data; name=\"description\"\r\n\r\n");
			out.writeBytes(description + "\r\n");
			out.writeBytes("--" + BOUNDARY + "\r\n");
			out.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + fileName + "\"\r\n");
			out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
			byte[] buffer = new byte[1024];
			int n;
			while ((n = fstrm.read(buffer)) > 0)
				out.write(buffer, 0, n);
			fstrm.close();
			// The two dashes after the final boundary mark the end of the whole body.
			out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
			out.flush();
			out.close();

			int code = conn.getResponseCode();
			// A status of 400 or more puts the body on the error stream, which may be null, hence
			// the null check in the loop below.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			while (in != null && (n = in.read(buffer)) > 0)
				answer.write(buffer, 0, n);
			MainActivity.logFpw.println("HttpFileUpload " + fileName + ": " + code + " " + answer.toString("UTF-8"));
			MainActivity.logFpw.flush();
		} catch (IOException e) {
			e.printStackTrace(MainActivity.logFpw);
			MainActivity.logFpw.flush();
		}
	}
}
