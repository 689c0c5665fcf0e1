package service;

import android.util.Base64;
import fi.iki.elonen.NanoHTTPD;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import request.CastRequest;

/** Serves local files to the renderer at /<request id>, the id being the Base64 of the path. */
public class MediaServer extends NanoHTTPD {

    public MediaServer() {
        // Port 0 lets the system pick a free port, which getListeningPort reads back.
        super(0);
    }

    /** Where the renderer fetches the media; http(s) URLs pass unchanged. */
    String urlOf(CastRequest request, String host) throws IOException {
        String url = request.getUrl();
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        // Started on the first local file and left running for later casts.
        if (!isAlive()) start();
        return "http://" + host + ":" + getListeningPort() + "/" + URLEncoder.encode(request.getId(), "UTF-8");
    }

    @Override
    public Response serve(IHTTPSession session) {
        // The URI minus its leading slash is decoded from Base64 back to the file path.
        String path = new String(Base64.decode(session.getUri().substring(1), Base64.NO_WRAP), StandardCharsets.UTF_8);
        try {
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(path),
                    new FileInputStream(path), new File(path).length());
        } catch (FileNotFoundException e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, e.getMessage());
        }
    }
}
