/*
 * Builds a multipart body by hand and streams it straight into an HttpURLConnection. Each map
 * entry becomes a part opened by a boundary line, and a closing boundary ends the body. The status
 * code is read only after the body stream is closed. The finally block disconnects the connection
 * on every path. An IOException from opening, writing, reading the image or reading the status
 * turns into -1.
 */
package nl.bririvel.backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a multipart/form-data form. Every entry is a text part, except "image": its value is the
 * path of a file (see Utils.saveUriToDisk), sent as a file part.
 */
public class HttpFormPost {

    /**
     * The body is never scanned for this fixed boundary, so it must not occur inside any value or
     * file.
     */
    private static final String BOUNDARY = "----BririVelFormBoundary";

    /**
     * @return the HTTP status code, or -1 when the request failed
     */
    public static int execute(URL url, HashMap<String, String> parameters) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream out = connection.getOutputStream();

            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                String value = entry.getValue();
                // A null value sends no part at all, not even an empty one.
                if (value == null)
                    continue;
                if ("image".equals(entry.getKey())) {
                    File file = new File(value);
                    // A missing or empty file is left out.
                    if (file.length() == 0)
                        continue;
                    write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\""
                            + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                    InputStream in = new FileInputStream(file);
                    // The file is copied in 8 KB chunks, so it is never held in memory whole.
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    // This CRLF ends the file bytes so that the next boundary line starts on its
                    // own line.
                    write(out, "\r\n");
                } else {
                    write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"\r\n\r\n" + value + "\r\n");
                }
            }
            // The trailing "--" after the boundary marks the end of the body. Without it the
            // server would expect another part.
            write(out, "--" + BOUNDARY + "--\r\n");
            out.close();

            return connection.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes("UTF-8"));
    }
}
