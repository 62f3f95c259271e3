/*
 * Runs as an IntentService, so start requests queue up and download handles them one at a time on
 * a single worker thread. onStartCommand runs on the main thread for each request as it arrives.
 * The two threads share runningUri and cancelled, both volatile. onHandleIntent resets cancelled
 * and sets runningUri around each download, a matching CANCEL sets cancelled, and the copy loop
 * checks that flag between reads. Every outcome is reported only by broadcast.
 */
package com.ixritia.maha;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. The request carries ACCEPT_HEADER
 * as its Accept header; a response whose content type is listed in UNACCEPTABLE_MIME_TYPES is
 * refused, and an existing TO_PATH is only replaced with OVERWRITE. Broadcasts DOWNLOADING when
 * the transfer starts, PROGRESS while it runs, then DOWNLOADED (with AUTOPLAY), CANCELLED or ERROR
 * (with ERROR_MESSAGE); all carry FROM_URI and TO_PATH. A cancelled or failed download leaves no
 * partial file behind.
 */
public class FileDownloader extends IntentService {
    /**
     * Acted on in onStartCommand; once it reaches the queue, onHandleIntent ignores it.
     */
    static final String ACTION_CANCEL = "com.ixritia.maha.FileDownloader.action.CANCEL";

    static final String BCAST_DOWNLOADING = "com.ixritia.maha.FileDownloader.broadcast.DOWNLOADING";
    static final String BCAST_PROGRESS = "com.ixritia.maha.FileDownloader.broadcast.PROGRESS";
    static final String BCAST_DOWNLOADED = "com.ixritia.maha.FileDownloader.broadcast.DOWNLOADED";
    static final String BCAST_CANCELLED = "com.ixritia.maha.FileDownloader.broadcast.CANCELLED";
    static final String BCAST_ERROR = "com.ixritia.maha.FileDownloader.broadcast.ERROR";

    /**
     * FROM_URI and TO_PATH travel both ways: in the request and in every broadcast.
     */
    static final String EXTRA_FROM_URI = "com.ixritia.maha.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.ixritia.maha.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.ixritia.maha.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = "com.ixritia.maha.extra.AUTOPLAY";
    static final String EXTRA_OVERWRITE = "com.ixritia.maha.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixritia.maha.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Both are longs. TOTAL_BYTES is -1 when the server gave no length.
     */
    static final String EXTRA_PROGRESS_BYTES = "com.ixritia.maha.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.ixritia.maha.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.ixritia.maha.extra.ERROR_MESSAGE";

    /** PROGRESS is sent each time this many more bytes have arrived (or 1% of a larger total). */
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    /** URI of the download running on the worker thread, null between downloads. */
    private volatile String runningUri;
    /**
     * Set by a matching CANCEL on the main thread and read by the copy loop on the worker thread.
     * It is reset at the start of each download so an earlier cancel doesn't carry over.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        // The name labels the worker thread.
        super("FileDownloader");
    }

    /**
     * CANCEL is acted on here, on arrival, because the worker thread is busy with the download it
     * is meant to stop. It only stops the running download of its FROM_URI.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel for a URI that isn't running, including one still queued, is dropped, and
            // that download still runs later.
            if (fromUri != null && fromUri.equals(runningUri)) {
                cancelled = true;
            }
        }
        // The CANCEL intent is also passed on to the queue, which is why onHandleIntent has to
        // skip it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and CANCEL requests that reach the queue do nothing here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A missing source or target gives ERROR with no ERROR_MESSAGE, and with a null FROM_URI
        // or TO_PATH if that extra was absent.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(fromUri, toPath, null);
            return;
        }
        // Reset before runningUri is set, so any cancel accepted once the URI matches is never
        // wiped out.
        cancelled = false;
        runningUri = fromUri;
        try {
            download(intent, fromUri, toPath);
        } finally {
            // Cleared in finally, so later cancels for this URI are ignored even after an
            // unchecked exception.
            runningUri = null;
        }
    }

    private void download(Intent intent, String fromUri, String toPath) {
        File file = new File(toPath);
        // An existing file without OVERWRITE gives ERROR and is left untouched.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcastError(fromUri, toPath, getString(R.string.download_error_file_exists, toPath));
            return;
        }

        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        // opened marks that this run created or truncated the file, so cleanup may remove it.
        // complete marks a finished copy whose file is kept.
        boolean opened = false;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            // Set only when non-empty; otherwise no Accept header is added here.
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Anything but 200 is an ERROR built from the code and reason phrase. String.valueOf
            // turns a missing phrase into "null" instead of failing. A file being overwritten is
            // still intact at this point.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, toPath, getString(R.string.download_error_http, code,
                        String.valueOf(connection.getResponseMessage())));
                return;
            }
            String mimeType = connection.getContentType();
            // A response with no content type is never refused.
            if (mimeType != null) {
                // Parameters are cut off and the type is compared ignoring case. "Text/HTML;
                // charset=utf-8" becomes "Text/HTML" and matches a refused "text/html".
                mimeType = mimeType.split(";")[0].trim();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (refused != null) {
                    for (String type : refused) {
                        if (mimeType.equalsIgnoreCase(type)) {
                            broadcastError(fromUri, toPath,
                                    getString(R.string.download_error_mime_type, mimeType));
                            return;
                        }
                    }
                }
            }

            // -1 when the length is unknown. It is only passed on in PROGRESS and used for the
            // step size.
            long total = connection.getContentLengthLong();
            in = connection.getInputStream();
            // Opening the output creates or truncates TO_PATH, so from here on a failure must
            // delete it.
            out = new FileOutputStream(file);
            opened = true;
            // DOWNLOADING is sent only after the response has passed every check and the file is
            // open.
            broadcast(BCAST_DOWNLOADING, fromUri, toPath);

            byte[] buffer = new byte[8192];
            long done = 0;
            // A step is 1% of the total but at least 64 KiB. A 100 MiB total gives 1 MiB steps,
            // while a 2 MiB total or an unknown one (-1/100 = 0) gives 64 KiB.
            long step = Math.max(total / 100, PROGRESS_STEP_BYTES);
            long nextProgress = step;
            int count;
            // cancelled is checked before each read, so a cancel takes effect once the current
            // read returns.
            while (!cancelled && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                if (done >= nextProgress) {
                    // The next threshold counts from the bytes actually received. A read that
                    // overshoots to 70000 sets the next PROGRESS at 70000 + 65536 with 64 KiB
                    // steps.
                    nextProgress = done + step;
                    broadcastProgress(fromUri, toPath, done, total);
                }
            }
            // A cancelled copy skips this block, so complete stays false and the partial file is
            // deleted below.
            if (!cancelled) {
                // Closed inside the try so a failing close is reported as ERROR. out is nulled so
                // finally doesn't close it again.
                out.close();
                out = null;
                complete = true;
                // A final PROGRESS with the full count, even if the last step wasn't reached.
                broadcastProgress(fromUri, toPath, done, total);
            }
        } catch (IOException e) {
            // An exception after a cancel isn't reported as ERROR; the CANCELLED broadcast below
            // covers it.
            if (!cancelled) {
                String message = e.getMessage();
                // Some IOExceptions have no message, so toString, which names the exception class,
                // is used instead.
                broadcastError(fromUri, toPath, message != null ? message : e.toString());
            }
        } finally {
            // Streams and connection are released on every path, including the early returns for
            // HTTP code and MIME type.
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The early returns inside the try leave once finally has run and never get here.
        // DOWNLOADED goes out only after the file is closed and the connection released.
        if (complete) {
            Intent downloaded = newBroadcast(BCAST_DOWNLOADED, fromUri, toPath);
            // AUTOPLAY is copied from the request, defaulting to false.
            downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            sendBroadcast(downloaded);
        } else {
            // Only a file this download started writing is removed.
            if (opened) {
                file.delete();
            }
            // A failure without a cancel already sent ERROR, so only a cancel is broadcast here.
            if (cancelled) {
                broadcast(BCAST_CANCELLED, fromUri, toPath);
            }
        }
    }

    /**
     * Closing errors are ignored. On a finished copy out is already null, so this only closes it
     * on failure or cancel paths.
     */
    private static void close(java.io.Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    private Intent newBroadcast(String action, String fromUri, String toPath) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        return intent;
    }

    private void broadcast(String action, String fromUri, String toPath) {
        sendBroadcast(newBroadcast(action, fromUri, toPath));
    }

    private void broadcastProgress(String fromUri, String toPath, long done, long total) {
        Intent intent = newBroadcast(BCAST_PROGRESS, fromUri, toPath);
        // Both values are longs, so receivers must read them with getLongExtra.
        intent.putExtra(EXTRA_PROGRESS_BYTES, done);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String toPath, String message) {
        Intent intent = newBroadcast(BCAST_ERROR, fromUri, toPath);
        // Without a message the extra is absent, and receivers get their own default.
        if (message != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        }
        sendBroadcast(intent);
    }
}
