/*
 * Stand-in for the EHP server (the tax service's exchange server, not to be had here): one small
 * HTTP server on 127.0.0.1 that keeps real state and computes every answer from the request and
 * that state.
 *
 *   java ehp.EhpServer [port] [data folder] [jar]      (8089, stubs/ehp-data, target/ehp.jar)
 *
 * The data folder, read at each request and never written:
 *   users.properties             user.NAME=PASSWORD1,PASSWORD2  and  sign.PHONE=USERID (9 digits)
 *   packages/ACCOUNT/NAME.zip    a package waiting for the account (a folder NAME/ is zipped);
 *                                the account is the user name, or the user id of a signature login
 *   invoices/ACCOUNT/NAME.xml    an invoice (<inv>) waiting for the account
 *   taxpayers.properties         VOEN=name, the taxpayer register
 *   declarations/TAXCODE_YEAR.xml  the last confirmed declaration of a tax code and year
 * Files it hands out and files it receives lie in a work folder (java.io.tmpdir/ehp-work-PORT):
 * tmp/ is served under /tmp/, upload/ holds what /upload received.
 */
package ehp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EhpServer {
    /** Commands whose clients show an error message as sent, without Base64. */
    static final Set<String> PLAIN_ERRORS = new HashSet<String>(Arrays.asList("LOGOUT", "EHP_OBJECTS", "EHP_AUTO_EDV"));
    /** Commands whose clients decode the message of every reply. */
    static final Set<String> B64_ALWAYS = new HashSet<String>(Arrays.asList("EHP_EKARG_FILE_SIGN", "EHP_UPLOAD_TO_EKARG"));

    final File data;
    public final File work;
    final File jar;
    HttpServer http;

    /** token -> account */
    public final Map<String, String> tokens = new HashMap<String, String>();
    /** sign user id (the account of a signature login) -> its phone number */
    final Map<String, String> signUsers = new HashMap<String, String>();
    /** account + "/" + package -> signed file ("" when delivered unsigned) */
    public final Map<String, String> delivered = new LinkedHashMap<String, String>();
    /** account + "/" + invoice oid -> state the client reported */
    public final Map<String, String> reportedInvoices = new LinkedHashMap<String, String>();
    /** invoices the clients reported as read: "SER NOM" */
    public final List<String> readList = new ArrayList<String>();
    /** objects sent by EHP_OBJECTS: account -> dataXml */
    public final Map<String, List<String>> objects = new HashMap<String, List<String>>();
    /** sign request id -> {account, package} */
    final Map<String, String[]> signRequests = new HashMap<String, String[]>();

    public EhpServer(int port, File data, File jar) throws IOException {
        this.data = data;
        this.jar = jar;
        this.work = new File(System.getProperty("java.io.tmpdir"), "ehp-work-" + port);
        delete(work);
        new File(work, "tmp").mkdirs();
        new File(work, "upload").mkdirs();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/ehp/cmd", ex -> handle(ex, () -> command(form(ex)).getBytes(StandardCharsets.UTF_8)));
        http.createContext("/upload", ex -> handle(ex, () -> upload(ex).getBytes(StandardCharsets.UTF_8)));
        http.createContext("/tmp/", ex -> handle(ex, () -> read(inside(new File(work, "tmp"), ex.getRequestURI().getPath().substring(5)))));
        http.createContext("/ehp/ehp.jar", ex -> handle(ex, () -> read(jar)));
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File data = new File(args.length > 1 ? args[1] : "stubs/ehp-data");
        new EhpServer(port, data, new File(args.length > 2 ? args[2] : "target/ehp.jar"));
        System.out.println("EHP stand-in on http://127.0.0.1:" + port + " with data in " + data.getAbsolutePath());
    }

    interface Body {
        byte[] get() throws Exception;
    }

    void handle(HttpExchange ex, Body body) throws IOException {
        byte[] b;
        int status = 200;
        try {
            b = body.get();
        } catch (Exception e) {
            status = 404;
            b = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** The form body, k=v&k=v, with URL-encoded UTF-8 values. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    /** Starts each run with an empty work folder, as the rest of the state lives in memory. */
    static void delete(File f) {
        File[] fs = f.listFiles();
        for (int i = 0; fs != null && i < fs.length; i++) {
            delete(fs[i]);
        }
        f.delete();
    }

    static byte[] read(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    static File inside(File dir, String name) throws IOException {
        File f = new File(dir, name).getCanonicalFile();
        if (!f.getPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new IOException("outside: " + name);
        }
        return f;
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    String reply(String cmd, String conntype, String msg, String token, String extra) {
        boolean b64 = B64_ALWAYS.contains(cmd) || conntype.equals("error") && !PLAIN_ERRORS.contains(cmd);
        return "<root conntype=\"" + conntype + "\"><msg>" + (b64 ? b64(msg) : esc(msg)) + "</msg><tkn>" + token + "</tkn>"
                + extra + "</root>";
    }

    String error(String cmd, String msg) {
        return reply(cmd, "error", msg, "", "");
    }

    Properties props(String name) throws IOException {
        Properties p = new Properties();
        File f = new File(data, name);
        if (f.exists()) {
            try (InputStream is = new FileInputStream(f)) {
                p.load(new java.io.InputStreamReader(is, StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    synchronized String newToken(String account) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, account);
        return t;
    }

    synchronized String command(Map<String, String> p) throws Exception {
        String cmd = String.valueOf(p.get("cmd"));
        if (cmd.equals("LOGIN")) {
            String user = String.valueOf(p.get("username"));
            String pw = props("users.properties").getProperty("user." + user);
            if (user.isEmpty() || pw == null || !pw.equals(p.get("password1") + "," + p.get("password2"))) {
                return error(cmd, "İstifadəçi adı və ya parol səhvdir!");
            }
            return reply(cmd, "loggedin", "Xoş gəlmisiniz, " + user + "!", newToken(user), "");
        }
        if (cmd.equals("LOGIN_SIGN")) {
            String phone = phone(p.get("telNo"));
            String userId = String.valueOf(p.get("userId"));
            if (phone.isEmpty() || !userId.equals(props("users.properties").getProperty("sign." + phone))) {
                return error(cmd, "Telefon nömrəsi və ya istifadəçi İD-si tanınmadı: " + p.get("telNo"));
            }
            signUsers.put(userId, phone);
            return reply(cmd, "loggedin", "Mobil imza ilə daxil oldunuz: +994" + phone, newToken(userId), "");
        }
        String account = tokens.get(p.get("TOKEN"));
        if (account == null) {
            return error(cmd, "Sessiya tapılmadı, yenidən daxil olun!");
        }
        String token = p.get("TOKEN");
        switch (cmd) {
            case "LOGOUT":
                tokens.values().removeIf(account::equals);
                return reply(cmd, "logout", "Saytdan çıxdınız: " + account, "", "");
            case "CORE_REFRESH_EYEKS":
                return reply(cmd, "refresh", "", newToken(account), "");
            case "EHP_GET_EKARG_DOC_COUNT":
                return reply(cmd, "ok", "", token, "<cnt>" + waitingPackages(account).size() + "</cnt>");
            case "EHP_GET_EKARG_FILE": {
                List<File> w = waitingPackages(account);
                if (w.isEmpty()) {
                    return error(cmd, "Yeni sənəd yoxdur!");
                }
                String name = publish(w.get(0), new File(work, "tmp"));
                return reply(cmd, "ok", "", token, "<packagename>" + name + "</packagename><doc_oid>" + name.replace(".zip", "")
                        + "</doc_oid>");
            }
            case "EHP_SET_EKARG_FILE_RESULT": {
                if ("err".equals(p.get("status"))) {
                    return reply(cmd, "ok", "", token, "");
                }
                int n = 0;
                for (String name : String.valueOf(p.get("packagename")).split(",")) {
                    if (packageFile(account, name.trim()) != null) {
                        delivered.put(account + "/" + name.trim(), p.containsKey("signed_file") ? p.get("signed_file") : "");
                        n++;
                    }
                }
                return n == 0 ? error(cmd, "Paket tapılmadı: " + p.get("packagename")) : reply(cmd, "ok", "", token, "");
            }
            case "EHP_EKARG_FILE_SIGN": {
                String userId = String.valueOf(p.get("singuserID"));
                if (!phone(p.get("telNo")).equals(signUsers.get(userId)) || packageFile(account, p.get("zip_file_name")) == null) {
                    return error(cmd, "İmza sorğusu qəbul edilmədi!");
                }
                String oid = UUID.randomUUID().toString().substring(0, 8);
                signRequests.put(oid, new String[] {account, p.get("zip_file_name")});
                return reply(cmd, "sign", "İmza sorğusu +994" + signUsers.get(userId) + " nömrəsinə göndərildi. Kod: " + oid, token,
                        "<oidSign>" + oid + "</oidSign><SIGNATURE_CREATED>0</SIGNATURE_CREATED>");
            }
            case "EHP_EKARG_GET_SIGN_STATUS": {
                String oid = String.valueOf(p.get("oidSign"));
                String[] req = signRequests.get(oid);
                if (req == null || !req[0].equals(account)) {
                    return error(cmd, "İmza sorğusu tapılmadı: " + oid);
                }
                String signed = sign(oid, packageFile(account, req[1]), String.valueOf(p.get("signed_file_name")));
                return reply(cmd, "sign", "", token, "<oidSign>" + oid + "</oidSign><SIGNATURE_CREATED>1</SIGNATURE_CREATED><SIGNED_FILE>"
                        + signed + "</SIGNED_FILE>");
            }
            case "EHP_UPLOAD_TO_EKARG": {
                Matcher m = Pattern.compile("<file_name>(.*?)</file_name>").matcher(String.valueOf(p.get("fileListXml")));
                List<File> files = new ArrayList<File>();
                boolean all = true;
                while (m.find()) {
                    File f = new File(new File(work, "upload"), new File(m.group(1).trim()).getName());
                    all &= f.isFile();
                    files.add(f);
                }
                if (!all || files.isEmpty()) {
                    return reply(cmd, "ok", "Fayllar tam qəbul olunmadı!", token, "<uploaded>0</uploaded>");
                }
                File to = new File(new File(work, "received"), account);
                to.mkdirs();
                for (File f : files) {
                    Files.move(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return reply(cmd, "ok", files.size() + " fayl qəbul olundu.", token, "<uploaded>1</uploaded>");
            }
            default:
                return Invoices.command(this, cmd, account, token, p);
        }
    }

    /** The last 9 digits of a phone number as typed: "+99450 123-45-67" gives 501234567. */
    static String phone(String s) {
        String d = String.valueOf(s).replaceAll("[^0-9]", "");
        return d.length() < 9 ? "" : d.substring(d.length() - 9);
    }

    /** Packages waiting for the account: those in its folder that were not delivered. */
    public List<File> waitingPackages(String account) {
        List<File> res = new ArrayList<File>();
        File[] fs = new File(new File(data, "packages"), account).listFiles();
        if (fs != null) {
            Arrays.sort(fs);
            for (File f : fs) {
                if (!delivered.containsKey(account + "/" + packageName(f))) {
                    res.add(f);
                }
            }
        }
        return res;
    }

    static String packageName(File f) {
        return f.isDirectory() ? f.getName() + ".zip" : f.getName();
    }

    File packageFile(String account, String name) {
        for (File f : waitingPackages(account)) {
            if (packageName(f).equals(name)) {
                return f;
            }
        }
        return null;
    }

    /** Copies the package into dir (zipping a folder) and gives its name there. */
    static String publish(File pkg, File dir) throws IOException {
        File to = new File(dir, packageName(pkg));
        if (pkg.isDirectory()) {
            Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
            File[] fs = pkg.listFiles();
            Arrays.sort(fs);
            for (File f : fs) {
                entries.put(f.getName(), read(f));
            }
            Files.write(to.toPath(), zip(entries));
        } else {
            Files.copy(pkg.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return to.getName();
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    /**
     * The signed container of a request, under tmp/OID/: mimetype, sign_files_info.html (the
     * package's digest and the signer) and the package, which also lies beside it.
     */
    String sign(String oid, File pkg, String signedName) throws Exception {
        File dir = new File(new File(work, "tmp"), oid);
        dir.mkdirs();
        String name = publish(pkg, dir);
        byte[] bytes = read(new File(dir, name));
        StringBuilder digest = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            digest.append(String.format("%02x", b));
        }
        String info = "<html><body><p>" + esc(name) + " (" + bytes.length + " bayt)</p><p>SHA-256: " + digest + "</p><p>İmzalayan: "
                + esc(signedName) + ", sorğu " + oid + "</p></body></html>";
        Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
        entries.put("mimetype", "application/vnd.etsi.asic-e+zip".getBytes(StandardCharsets.US_ASCII));
        entries.put("sign_files_info.html", info.getBytes(StandardCharsets.UTF_8));
        entries.put(name, bytes);
        String container = new File(signedName).getName() + ".adoc";
        Files.write(new File(dir, container).toPath(), zip(entries));
        return oid + "/" + container;
    }

    /** Takes a multipart body and keeps each file part in upload/; answers the names, comma-separated. */
    String upload(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        StringBuilder names = new StringBuilder();
        for (String part : body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (m.find() && !m.group(1).isEmpty()) {
                String content = part.substring(head + 4, part.lastIndexOf("\r\n"));
                String name = new File(m.group(1)).getName();
                Files.write(new File(new File(work, "upload"), name).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
                names.append(names.length() == 0 ? "" : ",").append(name);
            }
        }
        return names.toString();
    }
}
