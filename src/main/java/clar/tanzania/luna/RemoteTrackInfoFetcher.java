/*
 * Runs on the AsyncTask worker thread. It derives an http URL for /7.html from the stream uri's
 * host and port, reads the whole response into memory and hands the text to ShoutcastInfo.parse.
 * TrackInfoTask then delivers the result to the listener.
 */
package clar.tanzania.luna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the SHOUTcast v1 statistics page /7.html from the host and port of a live stream's uri.
 * Any failure gives ShoutcastInfo.empty(), so the dialog still opens with the plain title.
 */
public class RemoteTrackInfoFetcher extends TrackInfoTask<String> {

    private static final int TIMEOUT_MS = 5000;
    // SHOUTcast v1 servers answer 7.html with the statistics only for a browser User-Agent.
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

    public RemoteTrackInfoFetcher(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected final ShoutcastInfo doInBackground(String... uris) {
        try {
            URL streamUrl = new URL(uris[0]);
            int port = streamUrl.getPort();
            if (port == -1) {
                port = 80;
            }
            // Only host and port are kept: the scheme is always http, and the stream's own path
            // and query are dropped.
            URL infoUrl = new URL("http", streamUrl.getHost(), port, "/7.html");
            HttpURLConnection connection = (HttpURLConnection) infoUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            try {
                InputStream in = connection.getInputStream();
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        body.write(buffer, 0, count);
                    }
                    // Decoded as UTF-8, whatever charset the response declares.
                    return ShoutcastInfo.parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // MalformedURLException is an IOException; the RuntimeException case adds failures
            // such as no uri given, where uris[0] is out of bounds.
            return ShoutcastInfo.empty();
        }
    }
}
