/*
 * Sends a blocking form POST and reads the whole response into a string; each call opens and
 * disconnects its own connection, sharing nothing but the fixed timeouts.
 */
package com.alibaba.itu.tala.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP 工具类
 */
public class HttpUtil {
    /**
     * Timeouts are in milliseconds: five seconds to connect and ten to read.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;

    /**
     * Posts the params as a UTF-8 form (application/x-www-form-urlencoded) and returns the
     * response body. A null value is sent as an empty one. Throws when the server cannot be
     * reached or answers with a status other than 2xx.
     */
    public static String sendSimplePostRequest(String url, Map<String, Object> params) throws IOException {
        StringBuilder form = new StringBuilder();
        // Pairs are joined in map iteration order, so {a=1, b=null} becomes "a=1&b=", and a null
        // map sends an empty body.
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (form.length() > 0) {
                    form.append("&");
                }
                Object value = param.getValue();
                form.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append("=")
                        .append(URLEncoder.encode(value == null ? "" : value.toString(), StandardCharsets.UTF_8));
            }
        }
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The fixed length is the UTF-8 byte count, not the character count, so non-ASCII
            // values keep the declared length right.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }

            // Reading the status completes the exchange; a non-2xx code becomes an IOException
            // before any body is read.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException(new StringBuilder("POST ").append(url).append(" answered HTTP ")
                        .append(code).toString());
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                // The body is copied in 4 KB chunks until the stream ends.
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    result.write(buffer, 0, read);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                return new String(result.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            // Disconnect runs even when writing, the status check or reading throws.
            conn.disconnect();
        }
    }
}
