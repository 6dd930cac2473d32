/*
 * Stand-in for the published-applications (PNAgent) web service. It is not part of the
 * client: a small HTTP server on loopback (com.sun.net.httpserver) that computes every answer
 * from the request and from a small data file (users, folders, apps; see stubs/site-data.txt):
 *   GET  BASEconfig.xml      config document (Enumeration, Resource, Change_Password)
 *   POST BASEenum.aspx       app list for ctx1-checked credentials, icons in the
 *                                        legacy (2 chars a byte, A-Z2-7) and new (base64 BGRA) format
 *   POST BASElaunch.aspx     ICA file naming the session server from the setting
 *                                        (system property site.session.host / site.session.port)
 *   POST BASEchangepassword.aspx  password change (plain passwords, as the client sends)
 * Errors: HTTP 404 for unknown paths; HTTP 500 with DPErrorId CharlotteErrorBadCredentials or
 * CharlotteErrorCredentialsExpired (launch, password change); NFuse ErrorId failed-credentials /
 * expired-credentials in the enumeration body.
 * Start: main(port, dataFile [, sessionHost, sessionPort]); port 0 picks a free port; the URL is printed.
 */
package com.pelvaro.stubs.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer
{
    // The path ConfigXmlPathBuilder asks for.
    public static final String BASE = "/citrix/pnagent/";

    public static class User
    {
        public final String name, domain;
        public volatile String password;
        public volatile boolean expired;
        User(String name, String domain, String password, boolean expired)
        {
            this.name = name; this.domain = domain; this.password = password; this.expired = expired;
        }
    }

    public static class App
    {
        public final String inName, fName, folder, iconFormat, description;
        App(String inName, String fName, String folder, String iconFormat, String description)
        {
            this.inName = inName; this.fName = fName; this.folder = folder;
            this.iconFormat = iconFormat; this.description = description;
        }
    }

    private final Map<String, User> m_users = new LinkedHashMap<>();
    private final List<App> m_apps = new ArrayList<>();
    private final HttpServer m_server;
    private volatile String m_sessionHost;
    private volatile int m_sessionPort;
    private volatile boolean m_enumErrorsInBody = "nfuse".equals(System.getProperty("site.enum.errors"));
    public final List<String> requestLog = java.util.Collections.synchronizedList(new ArrayList<>());

    public SiteServer(int port, List<String> dataLines, String sessionHost, int sessionPort) throws IOException
    {
        for (String line : dataLines)
        {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("user"))
            {
                m_users.put(f[1].toLowerCase(), new User(f[1], f[2], f[3], f.length > 4 && f[4].equals("expired")));
            }
            else if (f[0].equals("app"))
            {
                m_apps.add(new App(f[1], f[2], f[3], f[4], f.length > 5 ? f[5] : ""));
            }
        }
        m_sessionHost = sessionHost;
        m_sessionPort = sessionPort;
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/", this::handle);
    }

    public static SiteServer fromFile(int port, String dataFile, String sessionHost, int sessionPort) throws IOException
    {
        return new SiteServer(port, Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8), sessionHost, sessionPort);
    }

    public void start() { m_server.start(); }
    public void stop() { m_server.stop(0); }
    public int getPort() { return m_server.getAddress().getPort(); }
    public String getUrl() { return "http://127.0.0.1:" + getPort(); }
    public void setEnumErrorsInBody(boolean b) { m_enumErrorsInBody = b; }
    public User getUser(String name) { return m_users.get(name.toLowerCase()); }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String data = args.length > 1 ? args[1] : "stubs/site-data.txt";
        String host = args.length > 2 ? args[2] : System.getProperty("site.session.host", "127.0.0.1");
        int sport = Integer.parseInt(args.length > 3 ? args[3] : System.getProperty("site.session.port", "1494"));
        SiteServer s = fromFile(port, data, host, sport);
        s.start();
        System.out.println("Published-apps site at " + s.getUrl() + " (config " + s.getUrl() + BASE + "config.xml), session server "
                + host + ":" + sport);
    }

    // ---------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requestLog.add(ex.getRequestMethod() + " " + path);
            if (path.equalsIgnoreCase(BASE + "config.xml") && ex.getRequestMethod().equals("GET"))
            {
                send(ex, 200, "text/xml", configXml(ex), null);
            }
            else if (path.equalsIgnoreCase(BASE + "enum.aspx") && ex.getRequestMethod().equals("POST"))
            {
                enumerate(ex, body);
            }
            else if (path.equalsIgnoreCase(BASE + "launch.aspx") && ex.getRequestMethod().equals("POST"))
            {
                launch(ex, body);
            }
            else if (path.equalsIgnoreCase(BASE + "changepassword.aspx") && ex.getRequestMethod().equals("POST"))
            {
                changePassword(ex, body);
            }
            else
            {
                send(ex, 404, "text/plain", "Not found", null);
            }
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            send(ex, 500, "text/plain", "error", "CharlotteErrorOther");
        }
    }

    private String configXml(HttpExchange ex)
    {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + BASE;
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PNAgent_Configuration>\n"
                + "<Request>\n"
                + " <Enumeration><Location replaceServerLocation=\"true\">" + base + "enum.aspx</Location></Enumeration>\n"
                + " <Resource><Location replaceServerLocation=\"true\">" + base + "launch.aspx</Location></Resource>\n"
                + " <Change_Password><Location replaceServerLocation=\"true\">" + base + "changepassword.aspx</Location></Change_Password>\n"
                + "</Request>\n"
                + "<Logon><EnableSavePassword>true</EnableSavePassword></Logon>\n"
                + "<ChangePassword><Allow>expired-only</Allow><Method>direct-with-fallback</Method></ChangePassword>\n"
                + "</PNAgent_Configuration>\n";
    }

    /** @return the user, or null (answer already sent) */
    private User checkCredentials(HttpExchange ex, String body, boolean nfuseErrors) throws IOException
    {
        String name = tag(body, "UserName");
        String encoded = tag(body, "Password");
        String domain = tag(body, "Domain");
        User u = name == null ? null : m_users.get(name.toLowerCase());
        String pw = encoded == null ? null : ctx1Decode(encoded);
        boolean ok = u != null && u.password.equals(pw) && (domain == null || domain.isEmpty() || domain.equalsIgnoreCase(u.domain));
        if (!ok)
        {
            if (nfuseErrors) send(ex, 200, "text/xml", nfuseError("failed-credentials"), null);
            else send(ex, 500, "text/plain", "bad credentials", "CharlotteErrorBadCredentials");
            return null;
        }
        if (u.expired)
        {
            send(ex, 500, "text/plain", "credentials expired", "CharlotteErrorCredentialsExpired");
            return null;
        }
        return u;
    }

    private void enumerate(HttpExchange ex, String body) throws IOException
    {
        // Unknown user or wrong password: HTTP 500 with DPErrorId by default; with the setting
        // site.enum.errors=nfuse (system property or setEnumErrorsInBody) the NFuse body form instead.
        if (checkCredentials(ex, body, m_enumErrorsInBody) == null) return;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<NFuseProtocol version=\"5.1\"><ResponseAppData>\n");
        int i = 0;
        for (App a : m_apps)
        {
            sb.append("<AppData type=\"app\"><InName>").append(esc(a.inName)).append("</InName><FName>").append(esc(a.fName))
              .append("</FName><Folder>").append(esc(a.folder)).append("</Folder><ClientType>ica30</ClientType>")
              .append("<Settings appisdisabled=\"false\"><Description>").append(esc(a.description)).append("</Description></Settings>");
            if (a.iconFormat.equals("legacy"))
                sb.append("<Icon>").append(legacyIcon(i)).append("</Icon>");
            else
                sb.append("<IconData size=\"48\" bpp=\"32\" format=\"raw\">").append(newIcon(i)).append("</IconData>");
            sb.append("</AppData>\n");
            i++;
        }
        sb.append("</ResponseAppData></NFuseProtocol>\n");
        send(ex, 200, "text/xml", sb.toString(), null);
    }

    private void launch(HttpExchange ex, String body) throws IOException
    {
        User u = checkCredentials(ex, body, false);
        if (u == null) return;
        String res = tag(body, "Resource");
        App app = null;
        for (App a : m_apps) if (a.inName.equals(res)) app = a;
        if (app == null)
        {
            send(ex, 500, "text/plain", "no such app", "AppRemoved");
            return;
        }
        String ica = "[WFClient]\r\nVersion=2\r\n\r\n[ApplicationServers]\r\n" + app.inName + "=\r\n\r\n[" + app.inName + "]\r\n"
                + "Address=" + m_sessionHost + ":" + m_sessionPort + "\r\n"
                + "InitialProgram=#" + app.inName + "\r\n"
                + "Title=" + app.fName + "\r\n"
                + "domain=" + u.domain + "\r\n"
                + "AutoLogonAllowed=ON\r\n"
                + "EncryptionLevelSession=Basic\r\n"
                + "DesiredHRes=1024\r\nDesiredVRes=768\r\n";
        send(ex, 200, "application/x-ica", ica, null);
    }

    private void changePassword(HttpExchange ex, String body) throws IOException
    {
        String name = tag(body, "UserName");
        User u = name == null ? null : m_users.get(name.toLowerCase());
        String oldPw = tag(body, "OldPassword");
        String newPw = tag(body, "NewPassword");
        if (u == null || oldPw == null || !u.password.equals(unesc(oldPw)))
        {
            send(ex, 500, "text/plain", "old password invalid", "ChangePasswordErrorOldPasswordInvalid");
            return;
        }
        if (newPw == null || newPw.isEmpty())
        {
            send(ex, 500, "text/plain", "new password invalid", "ChangePasswordErrorNewPasswordInvalid");
            return;
        }
        u.password = unesc(newPw);
        u.expired = false;
        send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AdminProtocol version=\"1.2\"><ResponseChangePassword/></AdminProtocol>", null);
    }

    private static String nfuseError(String id)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<NFuseProtocol version=\"5.1\"><ResponseAppData><ResponseError><ErrorId>" + id
                + "</ErrorId></ResponseError></ResponseAppData></NFuseProtocol>\n";
    }

    // ------------------------------------------------------------------ encodings

    /** ctx1: byte_i = e_i ^ e_(i-1) ^ 0xA5 over the 'A'+nibble pairs; bytes are UTF-16LE. */
    public static String ctx1Decode(String s)
    {
        s = s.trim();
        byte[] b = new byte[s.length() / 2];
        int prev = 0;
        for (int i = 0; i < b.length; i++)
        {
            int e = ((s.charAt(2 * i) - 'A') << 4) | (s.charAt(2 * i + 1) - 'A');
            b[i] = (byte) (e ^ prev ^ 0xA5);
            prev = e;
        }
        return new String(b, StandardCharsets.UTF_16LE);
    }

    private static final String B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /** Legacy icon: 128-byte AND mask + 512 bytes of 4-bit VGA indices, each byte as two digits A-Z2-7 (high first). */
    public static String legacyIcon(int seed)
    {
        // The icon is a checker pattern made from the app's position in the list (seed), not from
        // the app itself, and the first 128 bytes (the AND mask) stay zero. The real service sends
        // each published application's own icon.
        byte[] raw = new byte[640];
        for (int y = 0; y < 32; y++)
        {
            for (int x = 0; x < 32; x += 2)
            {
                int c1 = ((x / 8 + y / 8 + seed) % 15) + 1;
                int c2 = (((x + 1) / 8 + y / 8 + seed) % 15) + 1;
                raw[128 + y * 16 + x / 2] = (byte) ((c1 << 4) | c2);
            }
        }
        StringBuilder sb = new StringBuilder(1280);
        for (byte v : raw)
        {
            int b = v & 0xff;
            sb.append(B32.charAt(b >> 5)).append(B32.charAt(b & 31));
        }
        return sb.toString();
    }

    /** New icon: 48x48 B,G,R,A rows top-down, base64. */
    public static String newIcon(int seed)
    {
        // The pixels are a colour gradient computed from the app's list position (seed), not an
        // image belonging to the app. The real service returns the application's actual icon here.
        byte[] raw = new byte[48 * 48 * 4];
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 48; x++)
            {
                int o = (y * 48 + x) * 4;
                raw[o] = (byte) (x * 5 + seed * 40);
                raw[o + 1] = (byte) (y * 5);
                raw[o + 2] = (byte) (200 - seed * 30);
                raw[o + 3] = (byte) 0xff;
            }
        return Base64.getEncoder().encodeToString(raw);
    }

    // ------------------------------------------------------------------ helpers

    private static String tag(String body, String name)
    {
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
        if (m.find()) return m.group(1).trim();
        Matcher empty = Pattern.compile("<" + name + "(?:\\s[^>]*)?/>").matcher(body);
        return empty.find() ? "" : null;
    }

    private static String esc(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unesc(String s)
    {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }


    private static void send(HttpExchange ex, int code, String type, String body, String dpErrorId) throws IOException
    {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        if (dpErrorId != null) ex.getResponseHeaders().set("DPErrorId", dpErrorId);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(b);
        }
    }
}
