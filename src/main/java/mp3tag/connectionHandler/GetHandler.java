package mp3tag.connectionHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import mp3tag.items.HeaderParameter;

import org.apache.log4j.Logger;

/**
 * Sends a GET request and returns the body of the answer.
 */
public class GetHandler {

    private final Logger logger = Logger.getLogger(GetHandler.class);
    private final String url;

    public GetHandler(String url) {
        this.url = url;
    }

    /**
     * @param headers the request headers; null sends none
     * @return the body of the answer
     * @throws IOException when the server cannot be reached or answers with an error status
     */
    public String sendGet(HeaderParameter... headers) throws IOException {
        logger.debug("GET " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", "Mp3TagsForTracks");
        // Only an explicit null array is null; calling with no headers gives an empty array.
        if (headers != null) {
            for (HeaderParameter header : headers) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return readBody(connection);
    }

    /**
     * Package-private so PostHandler reads its answers the same way.
     */
    static String readBody(HttpURLConnection connection) throws IOException {
        // For an error status, getInputStream throws an IOException, so an error body is never
        // returned.
        try (InputStream in = connection.getInputStream()) {
            // The body is always decoded as UTF-8, whatever charset the server names.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
