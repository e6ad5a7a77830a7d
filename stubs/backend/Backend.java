/*
 * Stand-in for the app's backend, which is not to be had. Its XMPP side logs in as the server
 * account, sends the device the <lkkast> messages it is given (an extension element with flat
 * children, as the server does), publishes pub-sub items, and keeps what the device sends it. Its
 * HTTP side serves, on localhost, the role request (a role that exists is recorded for the device)
 * and the files it is given. Tests and the start command run it in the app's JVM.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    public static final String NAMESPACE = "urn:xmpp:lkkast";

    public final XMPPTCPConnection connection;
    /** The bodies of the messages the device sent, in order. */
    public final List<String> received = new ArrayList<String>();
    /** Roles that exist; a role request for one of them is recorded in deviceRoles. */
    public final Set<Long> roles = new HashSet<Long>();
    public final Map<String, Long> deviceRoles = new HashMap<String, Long>();
    /** Files served under /files/. */
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private HttpServer http;
    /** The HTTP side's base URL, once started. */
    public String baseUrl = "";

    /** Logs in as the server account. */
    public Backend(String host, int port, String user, String password) throws Exception {
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName(host).setHost(host)
                .setPort(port).setUsernameAndPassword(user, password).setResource("backend")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                String body = ((Message) stanza).getBody();
                if (body != null) {
                    synchronized (received) {
                        received.add(body);
                        received.notifyAll();
                    }
                }
            }
        }, StanzaTypeFilter.MESSAGE);
        connection.connect();
        connection.login();
        connection.sendStanza(new Presence(Presence.Type.available));
    }

    /** Sends the device one <lkkast> message. */
    public void send(String to, String lkkast) throws Exception {
        DefaultExtensionElement element = new DefaultExtensionElement("lkkast", NAMESPACE);
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(lkkast));
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                element.setValue(parser.getName(), parser.nextText());
            }
        }
        Message message = new Message(to);
        message.addExtension(element);
        connection.sendStanza(message);
    }

    /**
     * Sends the device every <lkkast> message in the file, in order, a fifth of a second apart;
     * one written <lkkast node="NAME"> is published as the item of that pub-sub node instead.
     * "{backend}" stands for the HTTP side's base URL. Returns how many.
     */
    public int sendFile(String to, String path) throws Exception {
        Matcher messages = Pattern.compile("<lkkast(?: node=\"([^\"]+)\")?>(.*?</lkkast>)", Pattern.DOTALL)
                .matcher(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).replace("{backend}", baseUrl));
        int count = 0;
        while (messages.find()) {
            if (messages.group(1) != null) {
                publish(messages.group(1), "<lkkast>" + messages.group(2));
            } else {
                send(to, "<lkkast>" + messages.group(2));
            }
            count++;
            Thread.sleep(200);
        }
        return count;
    }

    /** Publishes a <lkkast> message as the item of a pub-sub node, created when new. */
    public void publish(String node, String lkkast) throws Exception {
        PubSubManager pubSub = new PubSubManager(connection);
        LeafNode leaf;
        try {
            leaf = pubSub.getNode(node);
        } catch (Exception e) {
            leaf = pubSub.createNode(node);
        }
        leaf.send(new PayloadItem<SimplePayload>(node + "-result",
                new SimplePayload("lkkast", NAMESPACE, lkkast.replaceFirst("<lkkast>", "<lkkast xmlns='" + NAMESPACE + "'>"))));
    }

    /** Waits up to timeout ms for the device to send a message that contains text; null when none came. */
    public String await(String text, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        synchronized (received) {
            while (true) {
                for (String body : received) {
                    if (body.contains(text)) {
                        return body;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    /** Starts the HTTP side on a free port of localhost; returns its base URL. */
    public String startHttp() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/approle", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                Map<String, String> form = new HashMap<String, String>();
                for (String pair : new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                long role = Long.parseLong(form.get("roleid"));
                String answer;
                if (roles.contains(role)) {
                    deviceRoles.put(form.get("deviceid"), role);
                    answer = "{\"StatusValue\":1,\"StatusText\":\"Role " + role + " assigned\"}";
                } else {
                    answer = "{\"StatusValue\":0,\"StatusText\":\"No role " + role + "\"}";
                }
                reply(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            }
        });
        http.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] file = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
                if (file == null) {
                    reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    reply(exchange, 200, "application/octet-stream", file);
                }
            }
        });
        http.start();
        baseUrl = "http://localhost:" + http.getAddress().getPort() + "/";
        return baseUrl;
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public void close() {
        if (http != null) {
            http.stop(0);
        }
        connection.disconnect();
    }
}
