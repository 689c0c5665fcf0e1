// Stand-in for a DLNA renderer such as a TV (a device, not rebuilt): on 127.0.0.1 at a free port it serves a device
// description with AVTransport:1 and RenderingControl:1, answers their SOAP actions and keeps what they set.
package renderer;

import fi.iki.elonen.NanoHTTPD;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Renderer extends NanoHTTPD {
    private static final String SERVICE = "urn:schemas-upnp-org:service:";
    /** The transport state each action leads to. */
    private static final Map<String, String> STATES = Map.of("SetAVTransportURI", "STOPPED", "Play", "PLAYING",
            "Pause", "PAUSED_PLAYBACK", "Stop", "STOPPED");

    /** The name of each action received, in order. */
    public final List<String> actions = new CopyOnWriteArrayList<>();
    public volatile String uri = "";
    public volatile String state = "NO_MEDIA_PRESENT";
    public volatile boolean mute;

    public Renderer() throws IOException {
        super("127.0.0.1", 0);
        start();
    }

    public String getLocation() {
        return "http://127.0.0.1:" + getListeningPort() + "/description.xml";
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        if (session.getMethod() == Method.GET) {
            // The description holds only each service's type and control URL; a UPnP device
            // description also carries deviceType, UDN, SCPDURL and eventSubURL.
            return newFixedLengthResponse(Response.Status.OK, "text/xml", "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<serviceList>" + service("AVTransport") + service("RenderingControl") + "</serviceList></device></root>");
        }
        String type = SERVICE + session.getUri().substring(1) + ":1";
        String soapAction = session.getHeaders().get("soapaction");
        String action = soapAction.substring(soapAction.indexOf('#') + 1, soapAction.length() - 1);
        actions.add(action);
        Map<String, String> body = new HashMap<>();
        boolean known = type.endsWith("RenderingControl:1") ? action.equals("SetMute")
                : STATES.containsKey(action) || action.equals("GetPositionInfo");
        try {
            session.parseBody(body);
        } catch (IOException | ResponseException e) {
            known = false;
        }
        if (!known || !soapAction.equals("\"" + type + "#" + action + "\"")) {
            // A failure gets an empty s:Fault here, unlike a UPnP renderer, which gives an
            // errorCode in a UPnPError detail.
            return soap(Response.Status.INTERNAL_ERROR, "<s:Fault/>");
        }
        String args = body.get("postData");
        if (action.equals("SetAVTransportURI")) uri = arg(args, "CurrentURI").replace("&amp;", "&");
        // Only "1" mutes here, while UPnP booleans also accept "true" and "yes".
        if (action.equals("SetMute")) mute = arg(args, "DesiredMute").equals("1");
        state = STATES.getOrDefault(action, state);
        String out = !action.equals("GetPositionInfo") ? "" : "<Track>" + (uri.isEmpty() ? 0 : 1) + "</Track>"
                + "<TrackDuration>NOT_IMPLEMENTED</TrackDuration><TrackURI>" + uri.replace("&", "&amp;") + "</TrackURI>"
                + "<RelTime>NOT_IMPLEMENTED</RelTime>";
        return soap(Response.Status.OK, "<u:" + action + "Response xmlns:u=\"" + type + "\">" + out + "</u:" + action + "Response>");
    }

    private static String service(String name) {
        return "<service><serviceType>" + SERVICE + name + ":1</serviceType><controlURL>" + name + "</controlURL></service>";
    }

    private static String arg(String args, String name) {
        return args.substring(args.indexOf("<" + name + ">") + name.length() + 2, args.indexOf("</" + name + ">"));
    }

    private Response soap(Response.Status status, String body) {
        return newFixedLengthResponse(status, "text/xml",
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body + "</s:Body></s:Envelope>");
    }
}
