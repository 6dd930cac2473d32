/*
 * Stand-in for the remote-access gateway that sits in front of the published-applications site.
 * It is not part of the client: an HTTPS server on loopback (com.sun.net.httpserver) with a
 * certificate of its own (a PKCS12 keystore made with the JDK's keytool when the file is missing).
 * It serves the login pages of one edition and computes each answer from the posted form:
 *   STD  GET / (login form; a "prescan" script when pre-auth is set), POST / LoginType=Explicit&username&password
 *        [&secondary_password]: net6_cookie + net6_user_session; RSA challenges keep only
 *        net6_user_session and ask for pin/verify_pin (answer: var PIN_change_succeeded) or
 *        next_token/verify_next_token.
 *   ADV  GET /CitrixLogonPoint/<site>/ (LOGON_SESSION_ID/INDEX cookies, hidden _CTXMAC, _CTXVS0,
 *        _CTXVSC, __VIEWSTATE, __EVENTVALIDATION), POST .../Login.aspx: CtxGwyTicket, MASTER_CTX_PS_KEY,
 *        MASTER_SESSION_ID; SessionInit.aspx (meta refresh) -> NUI.aspx (anchor to the config URL).
 *   ENT  GET / -> 302 /vpn/index.html (NONE: 302 with NSC_AAAC), POST /cgi/login login&passwd[&passwd1]:
 *        302 with NSC_AAAC to /cgi/setclient?wica (meta refresh to the config URL); RSA challenges
 *        as one-field dialogue pages (NSC_DLGE, POST /cgi/dlge response=...). The config answer sets
 *        a load-balance cookie that enumeration and launch must send back.
 * Users come from the site's data file: "user|name|domain|password" lines give the domain
 * password; "rsa|name|pin|mode" lines the RSA token holders (mode: empty, newpin, nexttoken).
 * RSA rule: a tokencode is 6 digits whose last digit is the sum of the first five mod 10, and
 * each is taken once; a passcode is the PIN followed by a tokencode (a holder in new-PIN mode has
 * no PIN yet and gives the tokencode alone, and so does the logon that follows a PIN change).
 * Requests under the site's BASE path are passed, with a valid session cookie, to a SiteServer
 * (plain HTTP on loopback), so the site answers as before.
 * Start: main(edition std|adv|ent, auth none|domain|rsa|domain+rsa, host, port, dataFile,
 *        sessionHost, sessionPort [, keystore]).
 */
package com.pelvaro.stubs.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GatewayServer
{
    public enum Edition { STD, ADV, ENT }
    public enum Auth { NONE, DOMAIN, RSA, DOMAIN_RSA }

    public static final String STORE_PASSWORD = "gateway";
    private static final String ADV_HOME = "/CitrixLogonPoint/";
    private static final String LB_COOKIE = "NSC_pnagent";
    enum Check { OK, FAIL, NEWPIN, NEXT }

    private static class RsaUser
    {
        volatile String pin, mode;
        RsaUser(String pin, String mode) { this.pin = pin; this.mode = mode; }
    }

    private final Edition m_edition;
    private final Auth m_auth;
    private final SiteServer m_site;
    private final HttpsServer m_server;
    private final Map<String, RsaUser> m_rsa = new HashMap<>();
    /**
     * One set serves all holders, so a tokencode accepted for one user is refused to every other
     * user as well. A real token server keeps track of the codes used for each token separately.
     */
    private final Set<String> m_usedTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> m_sessions = ConcurrentHashMap.newKeySet();      // full logons
    private final Set<String> m_sessionInit = ConcurrentHashMap.newKeySet();   // ADV: SessionInit walked
    private final Set<String> m_lbCookies = ConcurrentHashMap.newKeySet();     // ENT: load-balance values
    private final Map<String, String[]> m_pending = new ConcurrentHashMap<>(); // partial logon -> {user, need}
    private final Map<String, Map<String, String>> m_logonForms = new ConcurrentHashMap<>(); // ADV hidden values
    private final SecureRandom m_random = new SecureRandom();
    private volatile boolean m_preAuth;
    public final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());

    public GatewayServer(Edition edition, Auth auth, String host, int port, List<String> dataLines,
                         String sessionHost, int sessionPort, File keystore) throws Exception
    {
        m_edition = edition;
        m_auth = auth;
        for (String line : dataLines)
        {
            String[] f = line.trim().split("\\|", -1);
            if (f[0].equals("rsa")) m_rsa.put(f[1].toLowerCase(), new RsaUser(f[2], f.length > 3 ? f[3] : ""));
        }
        m_site = new SiteServer(0, dataLines, sessionHost, sessionPort);
        if (!keystore.exists()) makeKeystore(keystore, host);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore))
        {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        m_server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        m_server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        m_server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "gateway"); t.setDaemon(true); return t; }));
        m_server.createContext("/", this::handle);
    }

    /** A self-signed RSA key pair for host (an IP address or a name), made with the JDK's keytool. */
    public static void makeKeystore(File keystore, String host) throws IOException, InterruptedException
    {
        String san = Character.isDigit(host.charAt(0)) ? "ip:" + host : "dns:" + host;
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + host + ", O=Gateway stand-in", "-ext", "san=" + san, "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool: " + out);
    }

    public void start() { m_site.start(); m_server.start(); }
    public void stop() { m_server.stop(0); m_site.stop(); }
    public void setPreAuth(boolean b) { m_preAuth = b; }

    public static void main(String[] args) throws Exception
    {
        Edition e = Edition.valueOf(args[0].toUpperCase());
        Auth a = Auth.valueOf(args[1].toUpperCase().replace('+', '_'));
        String host = args.length > 2 ? args[2] : "127.0.0.1";
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        List<String> data = Files.readAllLines(Paths.get(args.length > 4 ? args[4] : "stubs/site-data.txt"), StandardCharsets.UTF_8);
        String sh = args.length > 5 ? args[5] : "127.0.0.1";
        int sp = args.length > 6 ? Integer.parseInt(args[6]) : 1494;
        File ks = new File(args.length > 7 ? args[7] : "target/gateway-" + host + ".p12");
        GatewayServer g = new GatewayServer(e, a, host, port, data, sh, sp, ks);
        g.start();
        System.out.println("Gateway (" + e + ", " + a + ") at https://" + host + ":" + port + "/, keystore " + ks
                + ", site behind it at " + g.m_site.getUrl());
    }

    // ---------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] raw = ex.getRequestBody().readAllBytes();
            Map<String, String> form = form(new String(raw, StandardCharsets.UTF_8));
            Map<String, String> cookies = cookies(ex.getRequestHeaders().getFirst("Cookie"));
            requestLog.add(ex.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
            if (path.toLowerCase().startsWith(SiteServer.BASE))
                site(ex, raw, cookies);
            else if (m_edition == Edition.STD)
                standard(ex, path, form, cookies);
            else if (m_edition == Edition.ADV)
                advanced(ex, path, form, cookies);
            else
                enterprise(ex, path, query, form, cookies);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            send(ex, 500, page("error", ""));
        }
    }

    // ------------------------------------------------------------------ standard edition

    private void standard(HttpExchange ex, String path, Map<String, String> f, Map<String, String> c) throws IOException
    {
        if (!path.equals("/"))
        {
            send(ex, 404, page("Not found", ""));
            return;
        }
        if (ex.getRequestMethod().equals("GET"))
        {
            send(ex, 200, stdLogin(""));
            return;
        }
        String partial = c.get("net6_user_session");
        String[] pending = partial == null ? null : m_pending.get(partial);
        if (f.containsKey("pin"))
        {
            boolean ok = pending != null && pending[1].equals("newpin") && setPin(pending[0], f.get("pin"), f.get("verify_pin"));
            if (ok) m_pending.remove(partial);
            send(ex, 200, "<html><head><script>var PIN_change_succeeded = " + ok + ";</script></head><body></body></html>");
        }
        else if (f.containsKey("next_token"))
        {
            if (pending != null && pending[1].equals("nexttoken") && f.get("next_token").equals(f.get("verify_next_token"))
                    && nextToken(pending[0], f.get("next_token")))
            {
                m_pending.remove(partial);
                grantStd(ex, partial);
            }
            else
                send(ex, 200, stdLogin("The tokencode was not accepted."));
        }
        else
        {
            String user = f.get("username");
            Check r = check(user, f.get(m_auth == Auth.DOMAIN_RSA ? "secondary_password" : "password"), f.get("password"));
            if (r == Check.OK)
                grantStd(ex, newToken());
            else if (r == Check.FAIL)
                send(ex, 200, stdLogin("Logon failed."));
            else
            {
                String id = partial(user, r);
                ex.getResponseHeaders().add("Set-Cookie", "net6_user_session=" + id + "; path=/");
                send(ex, 200, r == Check.NEWPIN
                        ? form("/", "<input type=\"password\" name=\"pin\"><input type=\"password\" name=\"verify_pin\">")
                        : form("/", "<input name=\"next_token\"><input name=\"verify_next_token\">"));
            }
        }
    }

    private void grantStd(HttpExchange ex, String session) throws IOException
    {
        String full = newToken();
        m_sessions.add(full);
        ex.getResponseHeaders().add("Set-Cookie", "net6_cookie=" + full + "; path=/");
        ex.getResponseHeaders().add("Set-Cookie", "net6_user_session=" + session + "; path=/");
        send(ex, 200, page("Logged on", ""));
    }

    private String stdLogin(String message)
    {
        String second = m_auth == Auth.DOMAIN_RSA ? "<input type=\"password\" name=\"secondary_password\">" : "";
        return "<html><head><title>Logon</title>" + (m_preAuth ? "<script>function prescan() { return true; }</script>" : "")
                + "</head><body><form method=\"post\" action=\"/\"><input type=\"hidden\" name=\"LoginType\" value=\"Explicit\">"
                + "<input name=\"username\"><input type=\"password\" name=\"password\">" + second
                + "<input type=\"submit\" name=\"bgLogin\" value=\"Log On\"></form><p>" + message + "</p></body></html>";
    }

    // ------------------------------------------------------------------ advanced edition

    private void advanced(HttpExchange ex, String path, Map<String, String> f, Map<String, String> c) throws IOException
    {
        String ticket = c.get("CtxGwyTicket");
        boolean loggedOn = ticket != null && m_sessions.contains(ticket);
        if (path.startsWith(ADV_HOME) && path.endsWith("/") && ex.getRequestMethod().equals("GET"))
        {
            String id = newToken();
            Map<String, String> hidden = new HashMap<>();
            hidden.put("LOGON_SESSION_INDEX", Integer.toString(m_logonForms.size() + 1));
            for (String k : new String[] {"_CTXVS0", "_CTXVSC", "__VIEWSTATE", "__EVENTVALIDATION"}) hidden.put(k, newToken());
            hidden.put("_CTXMAC", Integer.toHexString((id + hidden.get("__VIEWSTATE")).hashCode()));
            m_logonForms.put(id, hidden);
            ex.getResponseHeaders().add("Set-Cookie", "LOGON_SESSION_ID=" + id + "; path=/");
            ex.getResponseHeaders().add("Set-Cookie", "LOGON_SESSION_INDEX=" + hidden.get("LOGON_SESSION_INDEX") + "; path=/");
            send(ex, 200, advLogin(hidden, ""));
        }
        else if (path.startsWith(ADV_HOME) && path.endsWith("/Login.aspx") && ex.getRequestMethod().equals("POST"))
        {
            Map<String, String> hidden = c.get("LOGON_SESSION_ID") == null ? null : m_logonForms.get(c.get("LOGON_SESSION_ID"));
            boolean formOk = hidden != null;
            for (String k : hidden == null ? new String[0] : new String[] {"_CTXMAC", "_CTXVS0", "_CTXVSC", "__VIEWSTATE", "__EVENTVALIDATION"})
                formOk &= hidden.get(k).equals(f.get(k));
            formOk = formOk && hidden.get("LOGON_SESSION_INDEX").equals(c.get("LOGON_SESSION_INDEX"));
            String user = f.get("ctl07$PRIMARY_USERNAME");
            String domain = f.get("ctl07$PRIMARY_DOMAIN");
            SiteServer.User u = user == null ? null : m_site.getUser(user);
            String passcode = f.containsKey("ctl07$SECURID_PASSCODE") ? f.get("ctl07$SECURID_PASSCODE") : f.get("ctl07$RADIUS_2");
            Check r = !formOk || (domain != null && (u == null || !domain.equalsIgnoreCase(u.domain))) ? Check.FAIL
                    : check(user, f.get("ctl07$PRIMARY_PASSWORD"), passcode);
            if (r == Check.OK)
            {
                String t = newToken();
                m_sessions.add(t);
                ex.getResponseHeaders().add("Set-Cookie", "CtxGwyTicket=" + t + "; path=/");
                ex.getResponseHeaders().add("Set-Cookie", "MASTER_CTX_PS_KEY=" + newToken() + "; path=/");
                ex.getResponseHeaders().add("Set-Cookie", "MASTER_SESSION_ID=" + newToken() + "; path=/");
                send(ex, 200, page("Logged on", ""));
            }
            else if (r == Check.NEWPIN)
                send(ex, 200, form("Login.aspx", "<input name=\"ctl07$inputNewPin\"><input name=\"ctl07$inputNewPinAgain\">"));
            else if (r == Check.NEXT)
                send(ex, 200, form("Login.aspx", "<input name=\"ctl07$inputNextToken\">"));
            else
                send(ex, 200, advLogin(hidden == null ? Collections.emptyMap() : hidden, "Logon failed."));
        }
        else if (path.equals("/CitrixSessionInit/SessionInit.aspx") && loggedOn)
        {
            String step = form(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery()).get("init");
            if (step == null)
                send(ex, 200, page("Starting", "<meta http-equiv=\"refresh\" content=\"0; url=/CitrixSessionInit/SessionInit.aspx?step=2&amp;init="
                        + Integer.toHexString(ticket.hashCode()) + "\">"));
            else
            {
                if (step.equals(Integer.toHexString(ticket.hashCode()))) m_sessionInit.add(ticket);
                send(ex, 200, page("Session started", ""));
            }
        }
        else if (path.equals("/CitrixSessionInit/NUI.aspx") && loggedOn && m_sessionInit.contains(ticket))
            send(ex, 200, page("Sites", "<a id=\"ctl00_webSites_ctl00_ctl00_anchor\" href=\"" + SiteServer.BASE + "config.xml\">Applications</a>"));
        else if (loggedOn || path.startsWith(ADV_HOME))
            send(ex, 404, page("Not found", ""));
        else
            redirect(ex, ADV_HOME + "iPhone/");
    }

    private String advLogin(Map<String, String> hidden, String message)
    {
        StringBuilder sb = new StringBuilder("<html><head><title>Logon</title></head><body><form method=\"post\" action=\"Login.aspx\">");
        for (Map.Entry<String, String> h : hidden.entrySet())
            if (h.getKey().startsWith("_")) sb.append("<input type=\"hidden\" name=\"").append(h.getKey()).append("\" value=\"").append(h.getValue()).append("\">");
        sb.append("<input name=\"ctl07$PRIMARY_USERNAME\">");
        if (m_auth != Auth.RSA) sb.append("<input type=\"password\" name=\"ctl07$PRIMARY_PASSWORD\"><input name=\"ctl07$PRIMARY_DOMAIN\">");
        if (m_auth == Auth.RSA || m_auth == Auth.DOMAIN_RSA) sb.append("<input type=\"password\" name=\"ctl07$SECURID_PASSCODE\">");
        return sb.append("</form><p>").append(message).append("</p></body></html>").toString();
    }

    // ------------------------------------------------------------------ enterprise edition

    private void enterprise(HttpExchange ex, String path, String query, Map<String, String> f, Map<String, String> c) throws IOException
    {
        String aaac = c.get("NSC_AAAC");
        if (path.equals("/") && ex.getRequestMethod().equals("GET"))
            redirect(ex, "/vpn/index.html");
        else if (path.equals("/vpn/index.html"))
        {
            if (m_auth == Auth.NONE)
                grantEnt(ex);
            else
                send(ex, 200, entLogin("Please log on."));
        }
        else if (path.equals("/cgi/login") && ex.getRequestMethod().equals("POST"))
        {
            if (m_preAuth)
            {
                send(ex, 403, page("Forbidden", ""));
                return;
            }
            String user = f.get("login");
            Check r = check(user, f.get(m_auth == Auth.DOMAIN_RSA ? "passwd1" : "passwd"), f.get("passwd"));
            if (r == Check.OK)
                grantEnt(ex);
            else if (r == Check.FAIL)
                send(ex, 200, entLogin("Logon failed."));
            else
            {
                String id = partial(user, r);
                ex.getResponseHeaders().add("Set-Cookie", "NSC_DLGE=" + id + "; path=/");
                send(ex, 200, dialogue(r == Check.NEWPIN ? "newpin" : "nexttoken"));
            }
        }
        else if (path.equals("/cgi/dlge") && ex.getRequestMethod().equals("POST"))
        {
            String[] pending = c.get("NSC_DLGE") == null ? null : m_pending.get(c.get("NSC_DLGE"));
            String answer = f.get("response");
            if (pending != null && pending[1].equals("newpin") && setPin(pending[0], answer, answer))
            {
                pending[1] = "pinchanged";
                send(ex, 200, dialogue("pinchanged"));
            }
            else if (pending != null && !pending[1].equals("newpin") && nextToken(pending[0], answer))
            {
                m_pending.remove(c.get("NSC_DLGE"));
                grantEnt(ex);
            }
            else
                send(ex, 200, dialogue(pending == null ? "nexttoken" : pending[1]));
        }
        else if (path.equals("/cgi/setclient") && "wica".equals(query) && aaac != null && m_sessions.contains(aaac))
            send(ex, 200, page("Starting", "<meta http-equiv=\"refresh\" content=\"0; url=" + SiteServer.BASE + "config.xml\">"));
        else
            send(ex, 404, page("Not found", ""));
    }

    private void grantEnt(HttpExchange ex) throws IOException
    {
        String t = newToken();
        m_sessions.add(t);
        ex.getResponseHeaders().add("Set-Cookie", "NSC_AAAC=" + t + "; path=/");
        redirect(ex, "/cgi/setclient?wica");
    }

    private String entLogin(String message)
    {
        return form("/cgi/login", "<input name=\"login\"><input type=\"password\" name=\"passwd\">"
                + (m_auth == Auth.DOMAIN_RSA ? "<input type=\"password\" name=\"passwd1\">" : "") + "<p>" + message + "</p>");
    }

    private static String dialogue(String need)
    {
        String caption = need.equals("newpin") ? "Enter a new PIN of 4 to 8 digits:"
                : need.equals("pinchanged") ? "PIN set. Enter the next tokencode:" : "Enter the next tokencode:";
        return form("/cgi/dlge", "<div id=\"dialogueStr\">" + caption + "</div><input type=\"password\" name=\"response\">");
    }

    // ------------------------------------------------------------------ the site behind the gateway

    private void site(HttpExchange ex, byte[] body, Map<String, String> c) throws IOException
    {
        String path = ex.getRequestURI().getPath().toLowerCase();
        String key = m_edition == Edition.STD ? c.get("net6_cookie") : m_edition == Edition.ADV ? c.get("CtxGwyTicket") : c.get("NSC_AAAC");
        boolean ok = m_auth == Auth.NONE && m_edition == Edition.STD || key != null && m_sessions.contains(key);
        if (ok && m_edition == Edition.ENT && !path.endsWith("config.xml")) ok = m_lbCookies.contains(String.valueOf(c.get(LB_COOKIE)));
        if (!ok)
        {
            send(ex, 403, page("Not logged on", ""));
            return;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(m_site.getUrl() + ex.getRequestURI().getRawPath()).openConnection(Proxy.NO_PROXY);
        conn.setRequestMethod(ex.getRequestMethod());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null) conn.setRequestProperty("Content-Type", type);
        if (body.length > 0)
        {
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream())
            {
                os.write(body);
            }
        }
        int code = conn.getResponseCode();
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        byte[] answer = in == null ? new byte[0] : in.readAllBytes();
        for (String h : new String[] {"Content-Type", "DPErrorId"})
            if (conn.getHeaderField(h) != null) ex.getResponseHeaders().set(h, conn.getHeaderField(h));
        if (m_edition == Edition.ENT && path.endsWith("config.xml"))
        {
            String lb = newToken();
            m_lbCookies.add(lb);
            ex.getResponseHeaders().add("Set-Cookie", LB_COOKIE + "=" + lb + "; path=/");
        }
        ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(answer);
        }
    }

    // ------------------------------------------------------------------ credentials

    /**
     * Checks the credentials this gateway's auth mode asks for: the domain password, the RSA
     * passcode or both. NEWPIN and NEXT are RSA challenges after a good passcode.
     */
    private Check check(String user, String password, String passcode)
    {
        SiteServer.User u = user == null ? null : m_site.getUser(user);
        boolean domainOk = u != null && u.password.equals(password);
        switch (m_auth)
        {
        case DOMAIN: return domainOk ? Check.OK : Check.FAIL;
        case RSA: return rsa(user, passcode);
        case DOMAIN_RSA: return domainOk ? rsa(user, passcode) : Check.FAIL;
        default: return Check.OK;
        }
    }

    private Check rsa(String user, String passcode)
    {
        RsaUser r = user == null ? null : m_rsa.get(user.toLowerCase());
        if (r == null || passcode == null) return Check.FAIL;
        if (r.mode.equals("newpin") || r.mode.equals("pinchanged"))
        {
            if (!token(passcode)) return Check.FAIL;
            if (r.mode.equals("newpin")) return Check.NEWPIN;
            r.mode = "";
            return Check.OK;
        }
        if (!passcode.startsWith(r.pin) || !token(passcode.substring(r.pin.length()))) return Check.FAIL;
        return r.mode.equals("nexttoken") ? Check.NEXT : Check.OK;
    }

    /** A fresh tokencode: 6 digits, the last one the sum of the first five mod 10, not seen before. */
    private boolean token(String t)
    {
        if (t == null || !t.matches("\\d{6}")) return false;
        int sum = 0;
        for (int i = 0; i < 5; i++) sum += t.charAt(i) - '0';
        // A real token server works out each tokencode from the token's seed and the current time.
        // Here a code is accepted only if its check digit matches and it has not been used before,
        // so it never expires. For example, 123455 passes once (1+2+3+4+5 = 15, and the last digit
        // is 5), and is refused every time after that.
        return sum % 10 == t.charAt(5) - '0' && m_usedTokens.add(t);
    }

    private boolean nextToken(String user, String t)
    {
        if (!token(t)) return false;
        m_rsa.get(user.toLowerCase()).mode = "";
        return true;
    }

    private boolean setPin(String user, String pin, String again)
    {
        if (pin == null || !pin.equals(again) || !pin.matches("\\d{4,8}")) return false;
        RsaUser r = m_rsa.get(user.toLowerCase());
        r.pin = pin;
        r.mode = "pinchanged";
        return true;
    }

    private String partial(String user, Check need)
    {
        String id = newToken();
        m_pending.put(id, new String[] {user, need == Check.NEWPIN ? "newpin" : "nexttoken"});
        return id;
    }

    // ------------------------------------------------------------------ helpers

    private String newToken()
    {
        byte[] b = new byte[12];
        m_random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte v : b) sb.append(String.format("%02x", v));
        return sb.toString();
    }

    private static String page(String title, String body)
    {
        return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    private static String form(String action, String inputs)
    {
        return page("Logon", "<form method=\"post\" action=\"" + action + "\">" + inputs + "</form>");
    }

    private static Map<String, String> form(String body)
    {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Map<String, String> cookies(String header)
    {
        Map<String, String> m = new HashMap<>();
        for (String pair : header == null ? new String[0] : header.split(";"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return m;
    }

    private static void redirect(HttpExchange ex, String location) throws IOException
    {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private static void send(HttpExchange ex, int code, String html) throws IOException
    {
        byte[] b = html.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(b);
        }
    }

}
