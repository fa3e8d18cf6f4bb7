/*
 * Start intents either queue a download request or, with the CANCEL action, cancel requests by
 * source URI. Requests carry extras under the EXTRA prefix: FROM_URI, TO_PATH, OVERWRITE,
 * ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES. next starts at most one Download thread. The thread
 * writes the body to TO_PATH plus ".part", renames it into place and broadcasts DOWNLOADING,
 * PROGRESS and then exactly one of CANCELLED, ERROR or DOWNLOADED. Its last step posts back to the
 * main thread, which clears running and calls next again. The queue and running are touched only
 * on the main thread; the worker and the main thread share only the volatile cancelled flag.
 */
package net.calsazo.AlHussaryMujawed;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Downloads one file at a time on a worker thread and reports each step as a local broadcast that
 * carries the request's extras. The queue is kept on the main thread; CANCEL drops a queued
 * request at once or stops the running one. Stops itself when the queue is empty.
 */
public class FileDownloader extends Service {

    /**
     * Key prefix for extras. Broadcasts copy the request's extras, so receivers read the same
     * keys.
     */
    private static final String EXTRA = "net.calsazo.AlHussaryMujawed.extra.";
    /**
     * Action prefix; the event name is appended, e.g. BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "net.calsazo.AlHussaryMujawed.FileDownloader.broadcast.";

    /**
     * Pending requests in arrival order; read and changed only on the main thread.
     */
    private final ArrayDeque<Intent> queue = new ArrayDeque<>();
    /**
     * The download in progress, or null when idle; set in next and cleared in the posted
     * end-of-download step.
     */
    private Download running;
    private Handler handler;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * The latest start id; stopSelf(lastStartId) does nothing if a newer start command has arrived
     * since.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // CANCEL matches requests by FROM_URI only; every queued request with that URI is removed
        // and gets its own CANCELLED broadcast, and a missing FROM_URI matches nothing.
        if (intent != null && "net.calsazo.AlHussaryMujawed.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            for (Iterator<Intent> it = queue.iterator(); it.hasNext(); ) {
                Intent queued = it.next();
                if (fromUri != null && fromUri.equals(queued.getStringExtra(EXTRA + "FROM_URI"))) {
                    it.remove();
                    localBroadcastManager.sendBroadcast(event("CANCELLED", queued));
                }
            }
            // A running download is only flagged; its worker stops at the next read and then
            // reports CANCELLED.
            if (running != null && fromUri != null && fromUri.equals(running.fromUri))
                running.cancelled = true;
        } else if (intent != null)
            queue.add(intent);
        // next is posted rather than called, so it runs after this method returns; on a cancel it
        // also stops the service once the queue is empty and nothing is running.
        handler.post(this::next);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Flags the worker to stop copying; the thread itself ends only after its current read
        // returns.
        if (running != null)
            running.cancelled = true;
        super.onDestroy();
    }

    private void next() {
        // Only one download at a time; the next one starts from the end-of-download step.
        if (running != null)
            return;
        Intent request = queue.poll();
        if (request == null) {
            // An empty queue with nothing running ends the service.
            stopSelf(lastStartId);
            return;
        }
        running = new Download(request);
        new Thread(running, "FileDownloader").start();
    }

    private Intent event(String name, Intent request) {
        // All request extras are copied, so each broadcast identifies its request by FROM_URI and
        // TO_PATH.
        Intent broadcast = new Intent(BROADCAST + name).putExtras(request);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    private class Download implements Runnable {
        final Intent request;
        final String fromUri;
        /**
         * Written on the main thread and read by the worker, hence volatile.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        }

        @Override
        public void run() {
            // TO_PATH must be present; new File(null) throws NullPointerException.
            String toPath = request.getStringExtra(EXTRA + "TO_PATH");
            File to = new File(toPath);
            File part = new File(toPath + ".part");
            String error;
            // An existing target without OVERWRITE counts as success: no DOWNLOADING broadcast, no
            // fetch, and DOWNLOADED unless cancelled meanwhile.
            if (to.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false))
                error = null;
            else {
                localBroadcastManager.sendBroadcast(event("DOWNLOADING", request));
                try {
                    error = fetch(part);
                    // Renaming happens only after a complete, uncancelled fetch; an existing
                    // target is deleted first, and a failed delete or rename becomes a cache
                    // error.
                    if (error == null && !cancelled && (!to.exists() || to.delete()) && !part.renameTo(to))
                        error = getString(R.string.error_unable_to_access_cache);
                } catch (IOException e) {
                    // Network and file failures, including timeouts, become the error text.
                    error = e.toString();
                }
                // Always removes the part file; after a successful rename it no longer exists,
                // otherwise partial data is discarded.
                part.delete();
            }
            Intent result;
            // Cancellation outranks an error, so a cancelled download never reports ERROR.
            if (cancelled)
                result = event("CANCELLED", request);
            else if (error != null)
                result = event("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", error);
            else
                result = event("DOWNLOADED", request);
            localBroadcastManager.sendBroadcast(result);
            // Clearing running and starting the next request happen on the main thread, where the
            // queue lives.
            handler.post(() -> {
                running = null;
                next();
            });
        }

        /**
         * Writes the answer to the part file; returns an error message, or null when the body was
         * read or the download was cancelled.
         */
        private String fetch(File part) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                // Connect timeout 15 s, read timeout 30 s; either one throws an IOException that
                // run reports as an error.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null)
                    connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                // Any status other than 200 is an error carrying the code, e.g. 404 gives the
                // download_http_error text with 404.
                if (code != HttpURLConnection.HTTP_OK)
                    return getString(R.string.download_http_error, code);
                String type = connection.getContentType();
                // Example: "Audio/MPEG; charset=x" gives "audio/mpeg"; a missing content type
                // gives "", which is rejected only if "" is in the list.
                String mime = (type != null)? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(mime))
                    return getString(R.string.download_unacceptable_type, mime);
                // -1 when the server sends no length; it is broadcast as TOTAL_BYTES unchanged.
                long total = connection.getContentLength();
                part.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    long done = 0, lastSent = 0;
                    // Stops at end of stream or when cancelled; a cancelled copy still returns
                    // null, and run then reports CANCELLED.
                    for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // At most two progress broadcasts a second.
                        if (now - lastSent >= 500) {
                            // lastSent starts at 0, so the first chunk always sends a progress
                            // broadcast.
                            lastSent = now;
                            localBroadcastManager.sendBroadcast(event("PROGRESS", request)
                                    .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                    .putExtra(EXTRA + "TOTAL_BYTES", total));
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }
                return null;
            } finally {
                connection.disconnect();
            }
        }
    }
}
