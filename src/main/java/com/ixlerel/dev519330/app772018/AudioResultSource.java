package com.ixlerel.dev519330.app772018;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from the 7.html page of its server (SHOUTcast v1): one line of
 * comma-separated values wrapped in HTML, "current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate, song title". The listener hears the state, then the
 * result (empty() on failure), on the main thread. A cancelled task reports nothing.
 */
class AudioResultSource extends AsyncTask<String, Void, AudioResult> implements MetadataTask {

    interface ResultListener {
        void onResult(AudioResult result);

        /** state is one of the STATE_ constants; url is the stream's own URL. */
        void onStateChanged(String url, int state);
    }

    static final int STATE_FETCHED = 0;
    /** The server could not be reached or read. */
    static final int STATE_UNREACHABLE = -1;
    /** The server answered with something other than a status page. */
    static final int STATE_BAD_PAGE = -3;

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_PAGE_BYTES = 8192;

    private final ResultListener listener;
    private String url;
    private int state;

    AudioResultSource(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioResult doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A SHOUTcast server sends the stream itself, not the page, to clients that are no browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                state = STATE_BAD_PAGE;
                return AudioResult.empty();
            }
            final AudioResult result = parse(readPage(connection.getInputStream()));
            state = result != null ? STATE_FETCHED : STATE_BAD_PAGE;
            return result != null ? result : AudioResult.empty();
        } catch (IOException e) {
            e.printStackTrace();
            state = STATE_UNREACHABLE;
            return AudioResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream page = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int count;
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            return page.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }

    /** Returns null when the page does not hold the seven values. */
    private static AudioResult parse(String page) {
        // The song title may itself hold commas, so it takes the rest of the line
        final String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new AudioResult(Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[5].trim()),
                    values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        listener.onStateChanged(url, state);
        listener.onResult(result);
    }
}
