/*
 * Each command posts a SOAP envelope to the control URL of the AVTransport or RenderingControl
 * service and parses the reply as XML, throwing on any HTTP status other than 200. Control URLs
 * come from the device description, fetched on first use and then kept in description. For a local
 * file, setMedia first has MediaServer give a URL on the address this device uses toward the
 * renderer, then sends it with DIDL-Lite metadata.
 */
package service;

import android.text.TextUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import org.fourthline.cling.support.model.PositionInfo;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import request.CastRequest;

/** A DLNA/UPnP renderer, addressed by the URL of its device description, driven by SOAP actions. */
public class DlnaService extends CastService<String, PositionInfo> {
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    private final MediaServer server;
    private Element description;

    public DlnaService(String location, MediaServer server) {
        super(location);
        this.server = server;
    }

    @Override
    public void setMedia(CastRequest request) throws Exception {
        // Escaped because it is placed inside XML as text, for example "a&b" becomes "a&amp;b".
        String uri = TextUtils.htmlEncode(server.urlOf(request, localAddress()));
        int type = request.getMediaType();
        // The whole metadata is escaped again below, so the uri inside it is escaped twice ("&"
        // ends up as "&amp;amp;") and comes out right after the renderer parses the envelope and
        // then the DIDL-Lite. Type 1 picks imageItem, 2 videoItem, anything else audioItem.
        String meta = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"" + request.getId() + "\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>" + TextUtils.htmlEncode(request.getName()) + "</dc:title>"
                + "<upnp:class>object.item." + (type == 1 ? "imageItem" : type == 2 ? "videoItem" : "audioItem") + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:*:*\">" + uri + "</res></item></DIDL-Lite>";
        action(AV_TRANSPORT, "SetAVTransportURI",
                "<CurrentURI>" + uri + "</CurrentURI><CurrentURIMetaData>" + TextUtils.htmlEncode(meta) + "</CurrentURIMetaData>");
    }

    @Override
    public void play() throws Exception {
        // Speed 1 asks for the normal playback rate.
        action(AV_TRANSPORT, "Play", "<Speed>1</Speed>");
    }

    @Override
    public void pause() throws Exception {
        action(AV_TRANSPORT, "Pause", "");
    }

    @Override
    public void stop() throws Exception {
        action(AV_TRANSPORT, "Stop", "");
    }

    @Override
    public void setMute(boolean mute) throws Exception {
        action(RENDERING_CONTROL, "SetMute", "<Channel>Master</Channel><DesiredMute>" + (mute ? 1 : 0) + "</DesiredMute>");
    }

    @Override
    public PositionInfo getPositionInfo() throws Exception {
        Element answer = action(AV_TRANSPORT, "GetPositionInfo", "");
        // text searches the whole reply by tag name; a missing Track makes parseLong throw
        // NumberFormatException, while missing string fields become null.
        return new PositionInfo(Long.parseLong(text(answer, "Track")), text(answer, "TrackDuration"),
                text(answer, "TrackURI"), text(answer, "RelTime"));
    }

    private Element action(String service, String name, String args) throws Exception {
        // A new connection per action; setDoOutput turns the request into a POST.
        HttpURLConnection connection = (HttpURLConnection) controlUrl(service).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // The quoted "serviceType#action" value must match the service and action in the body, as
        // the renderer checks.
        connection.setRequestProperty("SOAPAction", "\"" + service + "#" + name + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            // InstanceID 0 always comes first; args are appended unescaped, so callers escape
            // their own text.
            out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                    + "<u:" + name + " xmlns:u=\"" + service + "\"><InstanceID>0</InstanceID>" + args + "</u:" + name + ">"
                    + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
        }
        // A SOAP fault arrives with a non-200 status, so it surfaces as an IOException naming the
        // URL and code rather than as parsed XML.
        return read(connection);
    }

    private URL controlUrl(String service) throws Exception {
        // A failed fetch leaves description null, so the next action tries again.
        if (description == null) description = read((HttpURLConnection) new URL(device).openConnection());
        NodeList services = description.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element candidate = (Element) services.item(i);
            if (service.equals(text(candidate, "serviceType"))) return new URL(new URL(device), text(candidate, "controlURL"));
        }
        throw new IOException(device + " has no " + service);
    }

    /** This device's address as the renderer reaches it. */
    private String localAddress() throws IOException {
        // Connecting a datagram socket sends no packet; it only makes the system choose the local
        // interface that routes to the renderer's host.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(new URL(device).getHost()), 1900);
            return socket.getLocalAddress().getHostAddress();
        }
    }

    private static Element read(HttpURLConnection connection) throws Exception {
        // getResponseCode sends the request if that has not happened yet.
        if (connection.getResponseCode() != 200) {
            throw new IOException(connection.getURL() + " answered " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
    }

    private static String text(Element element, String tag) {
        // Takes the first match in document order; null when the tag is absent.
        Node node = element.getElementsByTagName(tag).item(0);
        return node == null ? null : node.getTextContent();
    }
}
