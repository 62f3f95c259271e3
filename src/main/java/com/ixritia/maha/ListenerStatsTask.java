/*
 * Derives the stats page URL from a stream URL in doInBackground, downloads the page and parses it
 * into a ListenerStats. onPostExecute then hands the result to the MetadataListener. Every failure
 * ends in ListenerStats.empty(): a bad URL, a reply other than 200, a short body or a non-numeric
 * field.
 */
package com.ixritia.maha;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's listener stats from its station's SHOUTcast-style 7.html page, found at
 * the root of the stream's server. The page body is "current,status,peak,max,unique,bitrate,title",
 * possibly wrapped in html and body tags. The listener gets the stats on the main thread, or
 * ListenerStats.empty() when the page can't be fetched or read.
 */
final class ListenerStatsTask extends TrackInfoTask<String, ListenerStats> {
    private final MetadataListener listener;

    ListenerStatsTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uris[0]);
            URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            // SHOUTcast servers answer a non-browser client with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ListenerStats.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Reading stops early once the task is cancelled, and the bytes read so far are still
            // parsed.
            while (!isCancelled() && (count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return parse(body.toString("UTF-8"));
        } catch (Exception e) {
            return ListenerStats.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        listener.onResult(stats);
    }

    /**
     * Reads "current,status,peak,max,unique,bitrate,title" once the tags are stripped and the
     * entities decoded. The title is everything after the sixth comma, so it may hold commas.
     */
    private static ListenerStats parse(String page) {
        // fromHtml strips the tags and decodes entities, so "<body>12,1,40,100,9,128,Song, Part
        // 2</body>" becomes the bare comma-separated line.
        String text = Html.fromHtml(page).toString().trim();
        // The limit of 7 keeps any commas after the sixth inside the title, so that line yields
        // the title "Song, Part 2". Six fields give an empty title, and fewer than six give the
        // empty stats.
        String[] fields = text.split(",", 7);
        if (fields.length < 6) {
            return ListenerStats.empty();
        }
        try {
            return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    fields.length > 6 ? fields[6].trim() : "");
        } catch (NumberFormatException e) {
            return ListenerStats.empty();
        }
    }
}
