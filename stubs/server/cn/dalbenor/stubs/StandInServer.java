// Stand-in for the maker's firmware web service and update server, for tests and local runs: a small
// HTTP server on the loopback address (an ephemeral port) that answers
//  - the SOAP 1.2 firmware service that cn.dalbenor.lib.bluetooth.dfu.Dfu calls
//    (GetFirmwareIfNewVersionAvaible at http://ws.firmware.example/default.asmx), reached through
//    Java's http.proxyHost / http.proxyPort set to this server, since Dfu's URL is fixed;
//  - the version XML and the APK that cn.dalbenor.lib.UpdateManager reads (its URL is given to it).
package cn.dalbenor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

public class StandInServer {
    public static final String FIRMWARE_PATH = "/default.asmx";
    public static final String VERSION_XML_PATH = "/download/apk/AppVersion.xml";
    public static final String APK_PATH = "/download/apk/app.apk";

    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    private static final String SOAP_CONTENT_TYPE = "application/soap+xml; charset=utf-8";
    private static final String METHOD = "GetFirmwareIfNewVersionAvaible";
    /** Requests larger than this are refused. */
    private static final int MAX_REQUEST = 64 * 1024;

    private HttpServer _server;
    private ExecutorService _executor;

    private volatile int _firmwareVersion;
    private volatile byte[] _firmware;

    private volatile int _versionCode;
    private volatile String _versionName;
    private volatile String _apkName;
    private volatile byte[] _apk;

    /** Binds the loopback address on a free port and starts answering. */
    public StandInServer start() throws IOException {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 8);
        _executor = Executors.newFixedThreadPool(2);
        _server.setExecutor(_executor);
        _server.createContext(FIRMWARE_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleFirmware(exchange);
            }
        });
        _server.createContext(VERSION_XML_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleVersionXml(exchange);
            }
        });
        _server.createContext(APK_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] apk = _apk;
                if (apk == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "application/vnd.android.package-archive", apk);
                }
            }
        });
        _server.start();
        return this;
    }

    public void stop() {
        if (_server != null) {
            _server.stop(0);
            _executor.shutdownNow();
            _server = null;
        }
    }

    public int port() {
        return _server.getAddress().getPort();
    }

    /** The loopback address bound, as URLs and http.proxyHost write it. */
    public String host() {
        String address = _server.getAddress().getAddress().getHostAddress();
        return address.contains(":") ? "[" + address + "]" : address;
    }

    /** The firmware held: the service sends it to callers whose firmwareVersion is lower. */
    public void setFirmware(int version, byte[] firmware) {
        _firmwareVersion = version;
        _firmware = firmware;
    }

    /** The app version offered by the version XML, and the APK file it points to. */
    public void setApk(int versionCode, String versionName, String apkName, byte[] apk) {
        _versionCode = versionCode;
        _versionName = versionName;
        _apkName = apkName;
        _apk = apk;
    }

    /** The URL to give UpdateManager as urlOfVersionXml. */
    public String versionXmlUrl() {
        return "http://" + host() + ":" + port() + VERSION_XML_PATH;
    }

    /** The URL of the APK, as the version XML gives it. */
    public String apkUrl() {
        return "http://" + host() + ":" + port() + APK_PATH;
    }

    private void handleVersionXml(HttpExchange exchange) throws IOException {
        if (_versionName == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n"
                + "    <version_code>" + _versionCode + "</version_code>\n"
                + "    <version_name>" + escape(_versionName) + "</version_name>\n"
                + "    <apk_name>" + escape(_apkName) + "</apk_name>\n"
                + "    <apk_url>" + escape(apkUrl()) + "</apk_url>\n"
                + "</update>\n";
        send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * SOAP 1.2 as an ASMX service answers it: the result element holds the Base64 of the firmware
     * when the caller's version is older, and is left out (a null string) otherwise.
     */
    private void handleFirmware(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        String method;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(
                    new java.io.ByteArrayInputStream(readBody(exchange))).getDocumentElement();
            Element call = firstElement(child(envelope, "Body"));
            method = call.getLocalName();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) params.put(n.getLocalName(), n.getTextContent());
            }
        } catch (Exception e) {
            sendFault(exchange, "soap:Sender", "Bad request: " + e);
            return;
        }
        if (!METHOD.equals(method)) {
            sendFault(exchange, "soap:Sender", "Unknown method: " + method);
            return;
        }
        int asked;
        try {
            asked = Integer.parseInt(params.get("firmwareVersion").trim());
        } catch (Exception e) {
            sendFault(exchange, "soap:Receiver", "Bad firmwareVersion: " + params.get("firmwareVersion"));
            return;
        }
        byte[] firmware = _firmware;
        String result = "";
        if (firmware != null && asked < _firmwareVersion) {
            result = "<" + METHOD + "Result>" + Base64.getEncoder().encodeToString(firmware) + "</" + METHOD + "Result>";
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Body>"
                + "<" + METHOD + "Response xmlns=\"http://ws.firmware.example/\">" + result + "</" + METHOD + "Response>"
                + "</soap:Body></soap:Envelope>";
        send(exchange, 200, SOAP_CONTENT_TYPE, xml.getBytes(StandardCharsets.UTF_8));
    }

    private void sendFault(HttpExchange exchange, String code, String reason) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Body><soap:Fault>"
                + "<soap:Code><soap:Value>" + code + "</soap:Value></soap:Code>"
                + "<soap:Reason><soap:Text xml:lang=\"en\">" + escape(reason) + "</soap:Text></soap:Reason>"
                + "</soap:Fault></soap:Body></soap:Envelope>";
        send(exchange, 500, SOAP_CONTENT_TYPE, xml.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            if (out.size() > MAX_REQUEST) throw new IOException("request too large");
        }
        return out.toByteArray();
    }

    /** Sends the bytes with their Content-Length (UpdateManager's progress needs it). */
    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName())) return (Element) n;
        }
        return null;
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) return (Element) n;
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
