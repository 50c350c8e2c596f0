package com.ad.crosspromo;

import com.ad.hardpromo.Rx;
import com.ssd.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Statistics hits (impressions and clicks) and the downloads of the cross promo.
 */
final class Network {
    private static final String TAG = "SSDLOG-CrossPromo-network";

    /**
     * GETs the URL on the io scheduler, which logs the response code. A null or failing URL is
     * logged, never thrown.
     */
    static void get(String url) {
        Rx.Network.GET(url).subscribe(code -> {}, e -> Logger.e(TAG, "GET " + url + " failed: " + e));
    }

    /**
     * The body of the URL as text. Blocking: call it off the main thread.
     */
    static String read(URL url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(url, out);
        return out.toString("UTF-8");
    }

    /**
     * Downloads the URL into the file and returns its path. Blocking: call it off the main thread.
     * The body goes to a temporary file first, so a failed download leaves the file as it was.
     */
    static String download(URL url, File file) throws IOException {
        File part = new File(file.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            copy(url, out);
        }
        if (!part.renameTo(file)) {
            throw new IOException("Can't write " + file);
        }
        return file.getPath();
    }

    /**
     * An error status (such as 404) throws, as getInputStream does for it.
     */
    private static void copy(URL url, OutputStream out) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(15000);
        try (InputStream in = urlConnection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            urlConnection.disconnect();
        }
    }
}
