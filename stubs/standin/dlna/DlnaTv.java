/*
 * Stand-in for an older DLNA TV (a media renderer that can't be had here): it answers SSDP
 * M-SEARCH on the loopback address set by the "daltv.dlna.ssdp" system property (as the app's
 * search uses), serves its device description and AVTransport control over HTTP on 127.0.0.1,
 * remembers the URI given by SetAVTransportURI and, on Play, fetches it and records what it got.
 */
package standin.dlna;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DlnaTv implements AutoCloseable {

    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    private final String name;
    private final DatagramSocket ssdp;
    private final HttpServer http;
    private final List<String> fetched = Collections.synchronizedList(new ArrayList<String>());
    private volatile String currentUri;

    public DlnaTv(String name) throws IOException {
        this.name = name;
        String address = System.getProperty("daltv.dlna.ssdp", "");
        int colon = address.lastIndexOf(':');
        if (colon < 0 || !address.substring(0, colon).equals("127.0.0.1")) {
            throw new IllegalStateException("daltv.dlna.ssdp must be 127.0.0.1:<port>");
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ssdp = new DatagramSocket(new InetSocketAddress(loopback,
                Integer.parseInt(address.substring(colon + 1))));
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/description.xml", this::describe);
        http.createContext("/avt/control", this::control);
        http.start();
        Thread answerer = new Thread(this::answerSearches, "DlnaTvSsdp");
        answerer.setDaemon(true);
        answerer.start();
    }

    /** URLs the TV fetched successfully after Play, oldest first. */
    public List<String> fetched() {
        return new ArrayList<String>(fetched);
    }

    @Override
    public void close() {
        ssdp.close();
        http.stop(0);
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(),
                        StandardCharsets.UTF_8);
                if (!request.startsWith("M-SEARCH") || !(request.contains(AV_TRANSPORT)
                        || request.contains("ssdp:all"))) {
                    continue;
                }
                // One reply with ST set to AVTransport goes out even for ssdp:all, where a real
                // UPnP device answers once for each of its root device, UUID, device type and
                // service types.
                String answer = "HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: http://127.0.0.1:" + http.getAddress().getPort()
                        + "/description.xml\r\n"
                        + "SERVER: StandIn/1.0 UPnP/1.0 DlnaTv/1.0\r\n"
                        + "ST: " + AV_TRANSPORT + "\r\n"
                        + "USN: uuid:standin-dlna-tv::" + AV_TRANSPORT + "\r\n\r\n";
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or one bad packet
            }
        }
    }

    private void describe(HttpExchange exchange) throws IOException {
        // The SCPD and event URLs advertised here are not served and give 404, and the device
        // lists only AVTransport, whereas a UPnP MediaRenderer also offers ConnectionManager and
        // RenderingControl.
        respond(exchange, 200, "<?xml version=\"1.0\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>" + escape(name) + "</friendlyName>"
                + "<UDN>uuid:standin-dlna-tv</UDN><serviceList><service>"
                + "<serviceType>" + AV_TRANSPORT + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                + "<SCPDURL>/avt/scpd.xml</SCPDURL>"
                + "<controlURL>/avt/control</controlURL>"
                + "<eventSubURL>/avt/event</eventSubURL>"
                + "</service></serviceList></device></root>");
    }

    private void control(HttpExchange exchange) throws IOException {
        String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION"));
        String action = soapAction.replace("\"", "");
        action = action.substring(action.indexOf('#') + 1);
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        if ("SetAVTransportURI".equals(action)) {
            Matcher uri = Pattern.compile("<CurrentURI>(.*?)</CurrentURI>", Pattern.DOTALL)
                    .matcher(body);
            if (!uri.find()) {
                fault(exchange, 402, "Invalid Args");
                return;
            }
            currentUri = unescape(uri.group(1));
        } else if ("Play".equals(action)) {
            final String uri = currentUri;
            if (uri == null) {
                fault(exchange, 701, "Transition not available");
                return;
            }
            Thread player = new Thread(() -> fetch(uri), "DlnaTvPlay");
            player.setDaemon(true);
            player.start();
        } else {
            // Every other action, including Stop, Pause, GetTransportInfo and GetPositionInfo,
            // gets error 401 here, while a real renderer's AVTransport implements them.
            fault(exchange, 401, "Invalid Action");
            return;
        }
        respond(exchange, 200, "<?xml version=\"1.0\"?><s:Envelope"
                + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action
                + "Response xmlns:u=\"" + AV_TRANSPORT + "\"/></s:Body></s:Envelope>");
    }

    private void fetch(String uri) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try (InputStream in = connection.getInputStream()) {
                if (in.read() != -1) {
                    fetched.add(uri);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // The TV shows its own error; nothing is recorded
        }
    }

    private static void fault(HttpExchange exchange, int code, String description)
            throws IOException {
        respond(exchange, 500, "<?xml version=\"1.0\"?><s:Envelope"
                + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
                + "</errorCode><errorDescription>" + description + "</errorDescription>"
                + "</UPnPError></detail></s:Fault></s:Body></s:Envelope>");
    }

    private static void respond(HttpExchange exchange, int code, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Numeric character references such as &#38; are left as they are, whereas the XML parser of a
     * real renderer decodes them.
     */
    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
