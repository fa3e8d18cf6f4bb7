/*
 * Fetches a status page derived from a stream URL on a background thread, strips its markup and
 * parses it into ShoutcastInfo. onPostExecute always calls onResult. On failure it first calls
 * onError with the stream URL and the error code, then passes the empty instance.
 */
package net.calsazo.AlHussaryMujawed;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of a live stream's server.
 */
public class ShoutcastInfoTask extends BackgroundLoadTask<String, ShoutcastInfo> {

    /**
     * Reading stops once the text reaches this length, so at most one 1024-char buffer beyond it
     * is kept.
     */
    private static final int MAX_PAGE_CHARS = 16384;

    private final AudioCallbacks.ResultListener listener;
    private String streamUrl;
    private int errorCode;

    public ShoutcastInfoTask(AudioCallbacks.ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        streamUrl = params[0];
        // -1 covers every failure except a page that downloads but does not parse, which sets -3.
        errorCode = -1;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            // Scheme, host and port come from the stream and only the path is replaced by /7.html.
            // A port of -1 stays -1, meaning the scheme's default.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any answer other than 200 returns null with error code -1.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int n;
                while (text.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1)
                    text.append(buffer, 0, n);
            } finally {
                reader.close();
            }
            // Html.fromHtml removes the markup so that only the comma list reaches parse.
            ShoutcastInfo info = ShoutcastInfo.parse(Html.fromHtml(text.toString()).toString());
            if (info == null)
                errorCode = -3;
            return info;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(streamUrl, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onResult(info);
    }
}
