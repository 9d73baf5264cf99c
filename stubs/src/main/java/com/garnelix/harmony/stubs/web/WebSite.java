/*
 * Stands in for the product's web site (the "EasyZapper" pages on web.host) that the client's
 * splash checks, browser window and operations talk to: the netcheck page, the support and patch
 * lists, the start page with the functions and buttons the browser panel calls, the downloads that
 * StreamListener dispatches by Content-Type, the files of a dnldinfo download, and the targets the
 * operations upload their results to. It answers from what it holds: the files it was given, a
 * netcheck body made at start, the uploads it received, and a maintenance switch.
 *
 * Start: java -cp <classes>:<libs> com.garnelix.harmony.stubs.web.WebSite [--port 8080] [--files DIR]
 *        [--support DIR] [--patch DIR] [--maintenance]
 * The client reaches it with web.host=127.0.0.1:8080 (see web.properties).
 */
package com.garnelix.harmony.stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebSite
{
    private static final String BASE = "/EasyZapper/New/";

    private static final String NETCHECK = "/EasyZapper/netcheck.asp";

    private static final String RESULT_SUCCESS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DATA><RESULT>Success</RESULT></DATA>";

    private final HttpServer m_Server;

    /** body of the netcheck page's mode=bin answer, printable ASCII made at start */
    private final byte[] m_NetcheckBin;

    /** files offered on the start page and in dnldinfo downloads, by name */
    private final Map<String, byte[]> m_Files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());

    /** files of the support list, by name */
    private final Map<String, byte[]> m_Support = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());

    /** files of the client software patch, by name */
    private final Map<String, byte[]> m_Patch = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());

    /** form data posted to the upload targets: path and decoded parameters */
    private final List<String[]> m_Uploads = Collections.synchronizedList(new ArrayList<String[]>());

    private volatile boolean m_Maintenance = false;

    private int m_Session = 0;

    public WebSite(String host, int port) throws IOException
    {
        m_NetcheckBin = new byte[4096];
        SecureRandom random = new SecureRandom();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < m_NetcheckBin.length; i++)
        {
            m_NetcheckBin[i] = (byte)chars.charAt(random.nextInt(chars.length()));
        }
        m_Server = HttpServer.create(new InetSocketAddress(host, port), 0);
        m_Server.createContext("/", this::handle);
    }

    public void start()
    {
        m_Server.start();
    }

    public void stop()
    {
        m_Server.stop(0);
    }

    public int getPort()
    {
        return m_Server.getAddress().getPort();
    }

    public void setMaintenance(boolean maintenance)
    {
        m_Maintenance = maintenance;
    }

    public void putFile(String name, byte[] data)
    {
        m_Files.put(name, data);
    }

    public List<String[]> getUploads()
    {
        return m_Uploads;
    }

    /** The MD5 in 32 hex digits, as the client's Md5Checksum and NetChecker write it. */
    static String fileDigest(byte[] data)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : md5(data))
        {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] md5(byte[] data)
    {
        try
        {
            return MessageDigest.getInstance("MD5").digest(data);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static String contentType(String name)
    {
        String n = name.toLowerCase();
        if (n.endsWith(".ezhex")) return "application/x-easyzapper-hex";
        if (n.endsWith(".eztut")) return "application/x-easyzapper-tutor";
        if (n.endsWith(".ezup") || n.endsWith(".ezupgrade")) return "application/x-easyzapper-upgrade";
        if (n.endsWith(".hcu")) return "application/harmony-config";
        if (n.endsWith(".hfw")) return "application/harmony-firmware";
        return "application/octet-stream";
    }

    private void handle(HttpExchange x) throws IOException
    {
        try
        {
            String path = x.getRequestURI().getPath().replaceAll("/+", "/");
            Map<String, String> query = parse(x.getRequestURI().getRawQuery());
            byte[] body = readAll(x.getRequestBody());
            String host = x.getRequestHeaders().getFirst("Host");
            System.out.println("web site: " + x.getRequestMethod() + " " + x.getRequestURI());

            if (m_Maintenance)
            {
                if (path.equals(NETCHECK))
                {
                    // while the site is down the netcheck page moves onto itself: the client's
                    // HttpClient ends that circular redirect with the ProtocolException it reads
                    // as the maintenance answer
                    x.getResponseHeaders().set("Location", NETCHECK);
                    send(x, 302, "text/html", new byte[0]);
                }
                else
                {
                    send(x, 200, "text/html", html("Maintenance", "<p>The site is down for maintenance.</p>"));
                }
                return;
            }
            if (path.equals(NETCHECK))
            {
                netcheck(x, query.get("mode"));
            }
            else if (path.equals("/EasyZapper/SessionAbandon.asp"))
            {
                x.getResponseHeaders().add("Set-Cookie", "ASPSESSIONID=; path=/");
                send(x, 200, "text/html", html("Session", "<p>Session ended.</p>"));
            }
            else if (path.equals(BASE + "UpgradeSupport.asp"))
            {
                send(x, 200, "text/xml", supportList(host).getBytes(StandardCharsets.UTF_8));
            }
            else if (path.equals(BASE + "UpgradeXML.asp"))
            {
                String list = m_Patch.isEmpty() ? "<Nothing/>"
                    : "<Patch><Download><DownloadUrl>http://" + host + BASE + "PatchFiles.xml</DownloadUrl></Download></Patch>";
                send(x, 200, "text/xml", ("<?xml version=\"1.0\"?>" + list).getBytes(StandardCharsets.UTF_8));
            }
            else if (path.equals(BASE + "PatchFiles.xml"))
            {
                String files = fileList(host, m_Patch, "PatchFile.asp", "element");
                send(x, 200, "text/xml", ("<?xml version=\"1.0\"?><download><platform os=\"windows\">" + files
                    + "</platform><platform os=\"mac\">" + files + "</platform></download>").getBytes(StandardCharsets.UTF_8));
            }
            else if (path.equals(BASE + "SupportFile.asp") || path.equals(BASE + "PatchFile.asp"))
            {
                byte[] data = (path.endsWith("SupportFile.asp") ? m_Support : m_Patch).get(String.valueOf(query.get("file")));
                if (data == null)
                {
                    send(x, 404, "text/html", html("Not found", "<p>No such file.</p>"));
                }
                else
                {
                    send(x, 200, "application/octet-stream", data);
                }
            }
            else if (path.equals(BASE + "ProcLogin/Start.asp"))
            {
                synchronized (this)
                {
                    m_Session++;
                }
                x.getResponseHeaders().add("Set-Cookie", "ASPSESSIONID=" + m_Session + "; path=/");
                send(x, 200, "text/html", startPage());
            }
            else if (path.equals(BASE + "Support.asp"))
            {
                send(x, 200, "text/html", html("Support",
                    "<p>Support for your remote.</p>"));
            }
            else if (path.equals(BASE + "Download.asp") || path.equals(BASE + "File.asp"))
            {
                String name = query.get("file");
                byte[] data = name != null ? m_Files.get(name) : null;
                if (data == null)
                {
                    send(x, 404, "text/html", html("Not found", "<p>No such file.</p>"));
                }
                else if (path.endsWith("File.asp"))
                {
                    if (query.containsKey("damaged"))
                    {
                        // the file as a damaged transfer delivers it: its first byte changed
                        data = data.clone();
                        data[0] ^= 0x5A;
                    }
                    send(x, 200, "application/octet-stream", data);
                }
                else
                {
                    send(x, 200, contentType(name), data);
                }
            }
            else if (path.equals(BASE + "Dnldinfo.asp"))
            {
                send(x, 200, "application/x-easyzapper-dnldinfo",
                    dnldinfo(host, query.get("file"), query.containsKey("damaged")).getBytes(StandardCharsets.UTF_8));
            }
            else if (path.equals(BASE + "Dnldstop.asp"))
            {
                send(x, 200, "application/x-easyzapper-dnldstop", new byte[0]);
            }
            else if (path.equals(BASE + "Closeme.asp"))
            {
                send(x, 200, "application/x-easyzapper-closeme", new byte[0]);
            }
            else if (path.equals(BASE + "Openlink.asp"))
            {
                String url = query.containsKey("url") ? query.get("url") : "http://" + host + BASE + "Support.asp";
                send(x, 200, "application/harmony-openlink", url.getBytes(StandardCharsets.UTF_8));
            }
            else if ("POST".equals(x.getRequestMethod()))
            {
                // upload targets: Receive_Zaps, Receive_Complete, DeviceTutor, ModifyLanguage_Receive_Complete
                m_Uploads.add(new String[] { path, new String(body, StandardCharsets.UTF_8) });
                send(x, 200, "text/xml", RESULT_SUCCESS.getBytes(StandardCharsets.UTF_8));
            }
            else
            {
                send(x, 404, "text/html", html("Not found", "<p>" + path + "</p>"));
            }
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            send(x, 500, "text/html", html("Error", "<p>" + e + "</p>"));
        }
    }

    private void netcheck(HttpExchange x, String mode) throws IOException
    {
        if ("bin".equals(mode))
        {
            send(x, 200, "application/octet-stream", m_NetcheckBin);
        }
        else if ("md5".equals(mode))
        {
            send(x, 200, "text/plain", fileDigest(m_NetcheckBin).getBytes(StandardCharsets.US_ASCII));
        }
        else
        {
            send(x, 200, "text/html", html("Netcheck", "<p>OK</p>"));
        }
    }

    private String supportList(String host)
    {
        if (m_Support.isEmpty())
        {
            return "<?xml version=\"1.0\"?><Nothing/>";
        }
        return "<?xml version=\"1.0\"?><Support>" + fileList(host, m_Support, "SupportFile.asp", "Download") + "</Support>";
    }

    /** The size and the name, url and checksum of each file, as the support list and patch files list them. */
    private static String fileList(String host, Map<String, byte[]> held, String page, String tag)
    {
        Map<String, byte[]> files;
        synchronized (held)
        {
            files = new LinkedHashMap<String, byte[]>(held);
        }
        long size = 0;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, byte[]> e : files.entrySet())
        {
            size += e.getValue().length;
            sb.append("<").append(tag).append("><name>").append(e.getKey()).append("</name><url>http://").append(host)
                .append(BASE).append(page).append("?file=").append(encode(e.getKey()))
                .append("</url><checksum>").append(fileDigest(e.getValue())).append("</checksum></").append(tag).append(">");
        }
        return "<size>" + size + "</size>" + sb;
    }

    private String dnldinfo(String host, String only, boolean damaged)
    {
        Map<String, byte[]> files;
        synchronized (m_Files)
        {
            files = new LinkedHashMap<String, byte[]>(m_Files);
        }
        long total = 0;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, byte[]> e : files.entrySet())
        {
            if (only != null && !only.equals(e.getKey()))
            {
                continue;
            }
            total += e.getValue().length;
            sb.append("<Download><DownloadUrl>http://").append(host).append(BASE).append("File.asp?file=")
                .append(encode(e.getKey())).append(damaged ? "&amp;damaged=1" : "").append("</DownloadUrl><Size>")
                .append(e.getValue().length).append("</Size><ImageName>").append(e.getKey())
                .append("</ImageName><Checksum>").append(fileDigest(e.getValue())).append("</Checksum></Download>");
        }
        return "<?xml version=\"1.0\"?><Patch><TotalSize>" + total + "</TotalSize>" + sb + "</Patch>";
    }

    private byte[] startPage()
    {
        StringBuilder files = new StringBuilder();
        synchronized (m_Files)
        {
            for (String name : m_Files.keySet())
            {
                String q = encode(name);
                files.append("<tr><td>").append(name).append(" (").append(m_Files.get(name).length)
                    .append(" bytes, ").append(contentType(name)).append(")</td><td>")
                    .append("<button onclick=\"send('Download.asp?file=").append(q).append("')\">Open</button> ")
                    .append("<button onclick=\"send('Dnldinfo.asp?file=").append(q).append("')\">Download</button> ")
                    .append("<button onclick=\"send('Dnldinfo.asp?file=").append(q)
                    .append("&damaged=1')\">Download damaged</button></td></tr>");
            }
        }
        String script =
            "var states = {};\n"
            + "function log(s) { var d = document.getElementById('log'); d.textContent = s + '\\n' + d.textContent; }\n"
            + "function send(path) { log('transmissionURL ' + path); app.transmissionURL(path); }\n"
            + "function launchBrowser(url) { app.launchBrowser(url); }\n"
            + "function SetState(name, value) { states[name] = value; log('SetState ' + name + '=' + value); }\n"
            + "function GetState(name) { var v = states[name]; return v == null ? null : String(v); }\n"
            + "function OnStart(s) { log('OnStart ' + s); }\n"
            + "function OnProgress(p) { document.getElementById('progress').value = Math.round(parseFloat(p) * 100); log('OnProgress ' + p); }\n"
            + "function OnFinish(s) { log('OnFinish ' + s); }\n"
            + "function OnError(s) { log('OnError ' + s); }\n"
            + "function OnEvent(s) { log('OnEvent ' + s); }\n"
            + "function OnIdle(s) { log('OnIdle ' + s); }\n"
            + "function OnLogInformation(s) { log('OnLogInformation ' + s); }\n"
            + "function OnSetInstruction(s) { log('OnSetInstruction ' + s); }\n"
            + "function OnUnitsChanged(s) { document.getElementById('unit').textContent = s == 'true' ? 'connected' : 'not connected'; log('OnUnitsChanged ' + s); }\n"
            + "function OnDriverPermissionChanged(s) { log('OnDriverPermissionChanged ' + s); }\n";
        String body =
            "<h2>My remote</h2><p>Remote: <span id=\"unit\">unknown</span></p>"
            + "<table>" + files + "</table><p>"
            + "<button onclick=\"send('Dnldinfo.asp')\">Download all files</button> "
            + "<button onclick=\"send('Dnldstop.asp')\">Stop download</button> "
            + "<button onclick=\"send('Openlink.asp')\">Open support in browser</button> "
            + "<button onclick=\"window.open('../Support.asp', 'support', 'width=400,height=300')\">Support</button> "
            + "<button onclick=\"send('Closeme.asp')\">Close</button></p>"
            + "<progress id=\"progress\" max=\"100\" value=\"0\"></progress>"
            + "<pre id=\"log\"></pre>";
        return ("<html><head><title>EasyZapper</title><script>" + script + "</script></head><body>" + body
            + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] html(String title, String body)
    {
        return ("<html><head><title>" + title + "</title></head><body>" + body + "</body></html>")
            .getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange x, int status, String type, byte[] data) throws IOException
    {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = x.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0)
        {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parse(String query)
    {
        Map<String, String> map = new HashMap<String, String>();
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String encode(String s)
    {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static void load(File dir, Map<String, byte[]> into) throws IOException
    {
        File[] files = dir.listFiles();
        if (files == null)
        {
            throw new IOException("not a folder: " + dir);
        }
        java.util.Arrays.sort(files);
        for (File f : files)
        {
            if (f.isFile())
            {
                into.put(f.getName(), Files.readAllBytes(f.toPath()));
            }
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = 8080;
        WebSite site = null;
        List<String> rest = new ArrayList<String>();
        for (int i = 0; i < args.length; i++)
        {
            if ("--port".equals(args[i]))
            {
                port = Integer.parseInt(args[++i]);
            }
            else
            {
                rest.add(args[i]);
            }
        }
        site = new WebSite("127.0.0.1", port);
        for (int i = 0; i < rest.size(); i++)
        {
            if ("--files".equals(rest.get(i)))
            {
                load(new File(rest.get(++i)), site.m_Files);
            }
            else if ("--support".equals(rest.get(i)))
            {
                load(new File(rest.get(++i)), site.m_Support);
            }
            else if ("--patch".equals(rest.get(i)))
            {
                load(new File(rest.get(++i)), site.m_Patch);
            }
            else if ("--maintenance".equals(rest.get(i)))
            {
                site.setMaintenance(true);
            }
            else
            {
                System.err.println("usage: WebSite [--port 8080] [--files DIR] [--support DIR] [--patch DIR] [--maintenance]");
                System.exit(2);
            }
        }
        site.start();
        System.out.println("web site on http://127.0.0.1:" + site.getPort() + BASE + "ProcLogin/Start.asp, "
            + site.m_Files.size() + " files");
    }
}
