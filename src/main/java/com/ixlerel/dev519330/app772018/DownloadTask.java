package com.ixlerel.dev519330.app772018;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URL to a file over HTTP on the calling thread.
 */
public final class DownloadTask {

    /**
     * Told the total size (0 when the server does not say), then the bytes received after each
     * chunk of getChunkSize() bytes and at the end. onProgress returning true cancels.
     */
    public interface DownloadCallback {
        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);

        int getChunkSize();
    }

    private DownloadTask() {
    }

    /**
     * Sends a GET with the given Accept header and writes the body to toFile. A status other than
     * 200 or a content type listed in unacceptableMimeTypes is refused with an IOException before
     * toFile is touched; a cancelled or broken transfer deletes its partial file.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                DownloadCallback callback) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            final long chunkSize = callback.getChunkSize();
            final byte[] buffer = new byte[8192];
            long received = 0;
            long reported = 0;
            boolean cancelled = false;
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toFile)) {
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    received += count;
                    if (received - reported >= chunkSize) {
                        reported = received;
                        cancelled = callback.onProgress(received);
                    }
                }
                if (!cancelled && received != reported) {
                    cancelled = callback.onProgress(received);
                }
                complete = !cancelled;
            } finally {
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
