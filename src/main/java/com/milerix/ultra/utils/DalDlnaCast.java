/*
 * Builds a DLNA picker and sends the media to a chosen renderer. castCurrent opens the Picker on
 * the UI thread. Its search thread sends an SSDP M-SEARCH, collects the distinct LOCATION headers,
 * and turns each description fetched by describe into a Renderer row posted back to the UI thread.
 * A tap dismisses the dialog and starts a sender thread, which posts SetAVTransportURI and then
 * Play through soap and reports the outcome with a toast. The row lists are touched only on the UI
 * thread, while the volatile closed flag is shared with the search thread.
 */
package com.milerix.ultra.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Sends the current channel or VOD to an older TV over DLNA: an SSDP search for AVTransport
 * renderers, a picker listing them, then SetAVTransportURI and Play on the chosen one. Called by
 * DalGoogleCast through reflection. The SSDP address is the "daltv.dlna.ssdp" system property
 * (host:port), by default the standard multicast group.
 */
public final class DalDlnaCast {

    private static final String TAG = "DalDlnaCast";
    /**
     * Used as the M-SEARCH ST target, as the SOAP action namespace and in the SOAPACTION header.
     * describe accepts any AVTransport version by its prefix, but the requests always name version
     * 1.
     */
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String DEFAULT_SSDP = "239.255.255.250:1900";
    /**
     * The total time spent listening for SSDP replies after both searches are sent; the loop ends
     * sooner if the picker closes.
     */
    private static final long SEARCH_MS = 4000L;

    private DalDlnaCast() {
    }

    /**
     * Callable from any thread, because the picker is built on the UI thread. A null activity does
     * nothing, a null url becomes an empty string, and a blank title becomes the default title in
     * Picker.
     */
    public static void castCurrent(final Activity activity, final String url, final String title) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Picker(activity, url == null ? "" : url.trim(), title).show();
            }
        });
    }

    /**
     * One discovered device: its display name and its absolute AVTransport control URL, as built
     * by describe.
     */
    private static final class Renderer {
        final String name;
        final String controlUrl;

        Renderer(String name, String controlUrl) {
            this.name = name;
            this.controlUrl = controlUrl;
        }
    }

    /** The renderer list; the search runs on its own thread and adds rows on the UI thread. */
    private static final class Picker {

        private final Activity activity;
        private final String url;
        private final String title;
        /**
         * renderers and names run in parallel. While renderers is empty, names holds a single
         * placeholder or status row; after that, row i maps to renderers.get(i). Both lists are
         * changed only on the UI thread.
         */
        private final ArrayList<Renderer> renderers = new ArrayList<Renderer>();
        private final ArrayList<String> names = new ArrayList<String>();
        private final ArrayAdapter<String> adapter;
        private AlertDialog dialog;
        /**
         * The dismiss listener sets this on the UI thread and the search thread reads it, hence
         * volatile. It stops the receive loop and suppresses the no-device row.
         */
        private volatile boolean closed;

        Picker(Activity activity, String url, String title) {
            this.activity = activity;
            this.url = url;
            this.title = TextUtils.isEmpty(title) ? "DALTV IBO" : title;
            this.adapter = new ArrayAdapter<String>(activity,
                    android.R.layout.simple_list_item_1, names);
        }

        void show() {
            Log.d(TAG, "Opening DLNA renderer picker");
            // A placeholder row that add replaces when the first renderer arrives.
            names.add("Procurando TVs DLNA...");
            ListView list = new ListView(activity);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The placeholder row has no renderer behind it
                    if (position >= 0 && position < renderers.size()) {
                        Renderer renderer = renderers.get(position);
                        // Dismissing sets closed first, so the search loop stops listening before
                        // the cast goes out.
                        dialog.dismiss();
                        send(renderer);
                    }
                }
            });
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("TV antiga (DLNA)")
                    .setView(list)
                    .setNegativeButton("Cancelar", null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    closed = true;
                }
            });
            dialog.show();
            // Discovery and description fetches block on the network, so they run off the UI
            // thread. As a daemon thread, it does not keep the process alive.
            Thread search = new Thread(new Runnable() {
                @Override
                public void run() {
                    search();
                }
            }, "DalDlnaSearch");
            search.setDaemon(true);
            search.start();
        }

        private void search() {
            DatagramSocket socket = null;
            try {
                InetSocketAddress target = ssdpAddress();
                String request = "M-SEARCH * HTTP/1.1\r\n"
                        + "HOST: " + target.getHostString() + ":" + target.getPort() + "\r\n"
                        + "MAN: \"ssdp:discover\"\r\n"
                        + "MX: 2\r\n"
                        + "ST: " + AV_TRANSPORT + "\r\n\r\n";
                byte[] bytes = request.getBytes(StandardCharsets.US_ASCII);
                socket = new DatagramSocket();
                // The 500 ms receive timeout lets the loop recheck closed and the deadline about
                // twice a second, even when no device answers.
                socket.setSoTimeout(500);
                // Sent twice, as UDP may drop one
                socket.send(new DatagramPacket(bytes, bytes.length, target));
                socket.send(new DatagramPacket(bytes, bytes.length, target));
                // A device may answer both searches; this set of LOCATION values drops repeats
                // before any description is fetched.
                Set<String> locations = new HashSet<String>();
                byte[] buffer = new byte[4096];
                long deadline = System.currentTimeMillis() + SEARCH_MS;
                while (!closed && System.currentTimeMillis() < deadline) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    String location = header(new String(packet.getData(), 0, packet.getLength(),
                            StandardCharsets.UTF_8), "LOCATION");
                    // Replies with no LOCATION header, or with one already seen, are skipped.
                    if (TextUtils.isEmpty(location) || !locations.add(location)) {
                        continue;
                    }
                    try {
                        // The description is fetched inline, with up to 3 s to connect and 3 s to
                        // read, so each new device is described before the next reply is received.
                        final Renderer renderer = describe(location);
                        if (renderer != null) {
                            // The row is added on the UI thread, where the adapter and both lists
                            // are changed.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    add(renderer);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // A device whose description cannot be read or parsed is skipped, and the
                        // search goes on.
                        Log.w(TAG, "Unable to read DLNA description " + location, e);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "DLNA search failed", e);
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
            // Runs after the deadline passes, the picker closes or the search fails. The status
            // row replaces the placeholder only when nothing was found and the dialog is still
            // open.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (renderers.isEmpty() && !closed) {
                        names.clear();
                        names.add("Nenhuma TV DLNA encontrada");
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        private void add(Renderer renderer) {
            // The first renderer clears the placeholder, so row indexes line up with renderers
            // from then on.
            if (renderers.isEmpty()) {
                names.clear();
            }
            renderers.add(renderer);
            names.add(renderer.name);
            adapter.notifyDataSetChanged();
        }

        private void send(final Renderer renderer) {
            Log.d(TAG, "Sending to DLNA renderer " + renderer.name + " at " + renderer.controlUrl);
            // The SOAP calls are network I/O, which Android does not allow on the UI thread.
            Thread sender = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The DIDL metadata is XML sent as element text, so it is escaped a second
                        // time here. If this call throws, Play is never sent.
                        soap(renderer.controlUrl, "SetAVTransportURI",
                                "<CurrentURI>" + escape(url) + "</CurrentURI>"
                                        + "<CurrentURIMetaData>" + escape(didl(url, title))
                                        + "</CurrentURIMetaData>");
                        // Speed 1 is normal playback.
                        soap(renderer.controlUrl, "Play", "<Speed>1</Speed>");
                        toast(activity, "Enviado para " + renderer.name);
                    } catch (Exception e) {
                        Log.e(TAG, "DLNA cast failed on " + renderer.name, e);
                        String message = e.getMessage();
                        // Falls back to the exception's class name when the exception has no
                        // message.
                        toast(activity, "Falha no DLNA: "
                                + (TextUtils.isEmpty(message) ? e.getClass().getSimpleName()
                                : message));
                    }
                }
            }, "DalDlnaSend");
            sender.setDaemon(true);
            sender.start();
        }
    }

    private static InetSocketAddress ssdpAddress() {
        String value = System.getProperty("daltv.dlna.ssdp", DEFAULT_SSDP).trim();
        int colon = value.lastIndexOf(':');
        return new InetSocketAddress(value.substring(0, colon),
                Integer.parseInt(value.substring(colon + 1)));
    }

    private static String header(String response, String name) {
        String[] lines = response.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase(name)) {
                return lines[i].substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** Reads the device description for its name and AVTransport control URL. */
    private static Renderer describe(String location) throws Exception {
        // A plain factory parser: namespaces on, DOCTYPE processing off
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(new String(get(location), StandardCharsets.UTF_8)));
        String name = null;
        String urlBase = null;
        String serviceType = null;
        String controlUrl = null;
        String avTransportControl = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                // With namespaces on, getName gives the local name, so prefixed tags match as
                // well.
                String tag = parser.getName();
                if ("service".equals(tag)) {
                    // Each service block resets the type and control URL, so a pair is matched
                    // only within one service.
                    serviceType = null;
                    controlUrl = null;
                } else if ("friendlyName".equals(tag) && name == null) {
                    name = parser.nextText().trim();
                } else if ("URLBase".equals(tag)) {
                    urlBase = parser.nextText().trim();
                } else if ("serviceType".equals(tag)) {
                    serviceType = parser.nextText().trim();
                } else if ("controlURL".equals(tag)) {
                    controlUrl = parser.nextText().trim();
                }
            } else if (event == XmlPullParser.END_TAG && "service".equals(parser.getName())
                    && avTransportControl == null && serviceType != null
                    && serviceType.startsWith("urn:schemas-upnp-org:service:AVTransport:")
                    && !TextUtils.isEmpty(controlUrl)) {
                // Taken at a service's end tag, and only for the first service whose type has the
                // AVTransport prefix (any version) and that has a control URL.
                avTransportControl = controlUrl;
            }
        }
        // A device without AVTransport cannot receive the cast, so it gets no row.
        if (avTransportControl == null) {
            return null;
        }
        // URLBase, when present, is used instead of the description location as the base for
        // relative URLs.
        URL base = new URL(TextUtils.isEmpty(urlBase) ? location : urlBase);
        if (TextUtils.isEmpty(name)) {
            name = base.getHost();
        }
        return new Renderer(name, new URL(base, avTransportControl).toString());
    }

    /**
     * The protocolInfo MIME type comes from the URL text alone. A URL containing .m3u8 gets the
     * HLS type, otherwise one containing .ts gets MPEG-TS, and anything else gets MP4.
     */
    private static String didl(String url, String title) {
        String lower = url.toLowerCase();
        String mime = lower.contains(".m3u8") ? "application/vnd.apple.mpegurl"
                : lower.contains(".ts") ? "video/mp2t" : "video/mp4";
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\">"
                + "<dc:title>" + escape(title) + "</dc:title>"
                + "<upnp:class>object.item.videoItem</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + mime + ":*\">" + escape(url) + "</res>"
                + "</item></DIDL-Lite>";
    }

    /**
     * Posts one AVTransport action for instance 0 as a SOAP envelope. Any status other than 200
     * becomes an IOException whose message names the action and the code and ends up in the toast.
     */
    private static void soap(String controlUrl, String action, String arguments)
            throws IOException {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + AV_TRANSPORT + "\">"
                + "<InstanceID>0</InstanceID>" + arguments
                + "</u:" + action + "></s:Body></s:Envelope>";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(controlUrl).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            // The header is the quoted service type, a hash and the action, for example
            // "urn:schemas-upnp-org:service:AVTransport:1#Play".
            connection.setRequestProperty("SOAPACTION", "\"" + AV_TRANSPORT + "#" + action + "\"");
            // The body length is known in advance, so it is sent with a fixed Content-Length
            // rather than chunked.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(action + " recusado pela TV (HTTP " + code + ")");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the whole body, stopping once 262144 bytes have been collected. The size is checked
     * before each write, so the result can exceed that by up to one 4096-byte buffer.
     */
    private static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1 && out.size() < 262144) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The ampersand is replaced first, so the ampersands added by the other entities are not
     * escaped again. Null becomes an empty string.
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Posts to the UI thread, so the sender thread can call it.
     */
    private static void toast(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
