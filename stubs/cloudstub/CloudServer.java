// Stand-in for the cloud service the app calls (SApplication.MainUrl + /api/...), which is not
// served. It answers every endpoint the app's code calls, from state seeded out of a data file
// (system property "stubs.data", default "stubs/cloudstub/data.json") and changed by requests;
// nothing is written back to the file. Point the app at it with
// SApplication.MainUrl = "http://127.0.0.1:<port>". Plain JDK only (com.sun.net.httpserver).
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replies are HTTP 200 with a JSON object whose "code" is a string ("0" ok, "1" invalid parameter,
 * "3" not found, "4" invalid or ended token, "6" no permission, "7" project not found, "8" wrong
 * password, "9" blocked) and "error_msg" when it is not "0". Times are whole epoch seconds. GET
 * serves the images under /images/. Anything else is 404.
 */
public class CloudServer {

    private static final String LOG = "[cloudstub] ";
    private static final long DAY = 86400;

    private static final List<String> PLAIN_ROUTES = Arrays.asList(
            "/api/auth/login", "/api/auth/refresh", "/api/auth/forgetPwd", "/api/auth/logout",
            "/api/auth/changePwd", "/api/auth/setLanguage", "/api/project/list", "/api/group/list",
            "/api/dataitem/listByIds", "/api/device/listByIds", "/api/log/alertOfDataitems",
            "/api/log/notification", "/api/history/instant", "/api/history/data", "/api/graph/list");
    private static final List<String> ID_ROUTES = Arrays.asList(
            "/api/user/info/", "/api/user/update/", "/api/group/info/", "/api/dataitem/info/",
            "/api/dataitem/setValue/", "/api/device/info/", "/api/p2p/request/");
    private static final String UPLOAD_ROUTE = "/api/upload/image/user";

    private final HttpServer Server;
    private final ExecutorService Pool;
    private final File DataFile, ImageDir;
    private final SecureRandom Rand = new SecureRandom();

    /** Server start in epoch seconds: every relative time in the data file counts from here. */
    private final long StartSec;
    private final long TokenLifetime, RefreshLifetime, ExpireWarnSec, HistoryDays;

    private final List<Map<String, Object>> Projects, Users, Groups, DataItems, Devices, Graphs, AlertLogs, Notifications;

    private final Map<String, Session> Tokens = new HashMap<>();
    private final Map<String, Session> RefreshTokens = new HashMap<>();
    /** Per data item, its values in time order: the seed at StartSec, then every setValue. */
    private final Map<String, List<Object[]>> Changes = new HashMap<>();
    private final Map<String, byte[]> Uploaded = new HashMap<>();
    private int UploadCount = 0;

    private static class Session {
        final String UserID;
        final long ExpiresAt;
        final String Pair;  // the refresh token of an access token, or the access token of a refresh token

        Session(String UserID, long ExpiresAt, String Pair) {
            this.UserID = UserID;
            this.ExpiresAt = ExpiresAt;
            this.Pair = Pair;
        }
    }

    //------------------------------------------------------------------------------------------
    // Entry points

    /** Starts on 127.0.0.1; port 0 takes any free port. */
    public static CloudServer start(int port) {
        try {
            File Data = new File(System.getProperty("stubs.data", "stubs/cloudstub/data.json"));
            CloudServer CS = new CloudServer(port, Data);
            CS.Server.start();
            return CS;
        } catch (IOException E) {
            throw new UncheckedIOException(E);
        }
    }

    public int getPort() {
        return Server.getAddress().getPort();
    }

    public void stop() {
        Server.stop(0);
        Pool.shutdownNow();
    }

    public static void main(String[] args) {
        int Port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        CloudServer CS = start(Port);
        System.out.println(LOG + "cloud stand-in on http://127.0.0.1:" + CS.getPort() + "  (data: " + CS.DataFile.getAbsolutePath() + ")");
    }

    private CloudServer(int Port, File DataFile) throws IOException {
        this.DataFile = DataFile;
        this.ImageDir = new File(DataFile.getAbsoluteFile().getParentFile(), "images");
        this.StartSec = System.currentTimeMillis() / 1000;
        this.TokenLifetime = Long.getLong("stubs.tokenLifetime", 3600L);
        this.RefreshLifetime = Long.getLong("stubs.refreshLifetime", 7 * DAY);

        Map<String, Object> Data = Json.ParseObject(new String(Files.readAllBytes(DataFile.toPath()), StandardCharsets.UTF_8));
        ExpireWarnSec = (long) (Num(Data.get("expire_warning_days"), 30) * DAY);
        HistoryDays = (long) Num(Data.get("history_days"), 2);
        Projects = ListOf(Data, "projects");
        Users = ListOf(Data, "users");
        Groups = ListOf(Data, "groups");
        DataItems = ListOf(Data, "dataitems");
        Devices = ListOf(Data, "devices");
        Graphs = ListOf(Data, "graphs");
        AlertLogs = ListOf(Data, "alert_logs");
        Notifications = ListOf(Data, "notifications");

        for (Map<String, Object> P : Projects)
            P.put("expire_time", StartSec + (long) (Num(P.get("expire_in_days"), 0) * DAY));
        for (Map<String, Object> Item : DataItems) {
            List<Object[]> L = new ArrayList<>();
            L.add(new Object[]{StartSec, Item.get("value")});
            Changes.put(Str(Item.get("id")), L);
        }

        Pool = Executors.newCachedThreadPool(R -> {
            Thread T = new Thread(R, "cloudstub");
            T.setDaemon(true);
            return T;
        });
        Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Port), 0);
        Server.setExecutor(Pool);
        Server.createContext("/", this::Handle);
    }

    //------------------------------------------------------------------------------------------
    // HTTP

    private void Handle(HttpExchange Ex) {
        long T0 = System.currentTimeMillis();
        String Method = Ex.getRequestMethod();
        String Path = Ex.getRequestURI().getPath();
        int Status = 200;
        byte[] Body;
        String ContentType = "application/json; charset=UTF-8";
        String Note = "";
        try {
            byte[] In = ReadAll(Ex.getRequestBody());
            Map<String, Object> Reply = null;
            if (Path.startsWith("/api/")) {
                if (Method.equals("POST")) {
                    synchronized (this) {
                        if (Path.equals(UPLOAD_ROUTE)) {
                            Reply = Upload(Ex, In);
                        } else {
                            Map<String, Object> Req;
                            try {
                                Req = Json.ParseObject(new String(In, StandardCharsets.UTF_8));
                            } catch (IllegalArgumentException BadJson) {
                                Req = null;
                            }
                            Reply = Api(Path, Req);
                        }
                    }
                }
            }
            if (Reply != null) {
                Body = Json.Write(Reply).getBytes(StandardCharsets.UTF_8);
                Note = "code=" + Reply.get("code");
            } else {
                byte[] Image = Method.equals("GET") ? ReadImage(Path) : null;
                if (Image != null) {
                    Body = Image;
                    ContentType = ImageType(Path);
                } else {
                    Status = 404;
                    Body = "Not Found".getBytes(StandardCharsets.UTF_8);
                    ContentType = "text/plain; charset=UTF-8";
                }
            }
        } catch (Exception E) {
            Status = 500;
            Body = String.valueOf(E).getBytes(StandardCharsets.UTF_8);
            ContentType = "text/plain; charset=UTF-8";
            Note = E.toString();
        }
        try {
            Ex.getResponseHeaders().set("Content-Type", ContentType);
            Ex.sendResponseHeaders(Status, Body.length == 0 ? -1 : Body.length);
            try (OutputStream OS = Ex.getResponseBody()) {
                OS.write(Body);
            }
        } catch (IOException IO) {
            Note += " (reply not sent: " + IO.getMessage() + ")";
        } finally {
            Ex.close();
        }
        System.out.println(LOG + Method + " " + Path + " -> " + Status + (Note.length() > 0 ? " " + Note : "")
                + " (" + (System.currentTimeMillis() - T0) + " ms)");
    }

    private static byte[] ReadAll(InputStream IS) throws IOException {
        ByteArrayOutputStream BAOS = new ByteArrayOutputStream();
        byte[] Buf = new byte[8192];
        int N;
        while ((N = IS.read(Buf)) != -1)
            BAOS.write(Buf, 0, N);
        return BAOS.toByteArray();
    }

    private byte[] ReadImage(String Path) throws IOException {
        synchronized (this) {
            byte[] Up = Uploaded.get(Path);
            if (Up != null)
                return Up;
        }
        if (!Path.startsWith("/images/"))
            return null;
        String Name = Path.substring("/images/".length());
        if (!Name.matches("[A-Za-z0-9._-]+") || Name.startsWith("."))
            return null;
        File F = new File(ImageDir, Name);
        return F.isFile() ? Files.readAllBytes(F.toPath()) : null;
    }

    private static String ImageType(String Path) {
        String P = Path.toLowerCase();
        if (P.endsWith(".png")) return "image/png";
        if (P.endsWith(".jpg") || P.endsWith(".jpeg")) return "image/jpeg";
        if (P.endsWith(".gif")) return "image/gif";
        if (P.endsWith(".webp")) return "image/webp";
        if (P.endsWith(".bmp")) return "image/bmp";
        return "application/octet-stream";
    }

    //------------------------------------------------------------------------------------------
    // API dispatch

    /** Returns null for a path that is not an endpoint (404). */
    private Map<String, Object> Api(String Path, Map<String, Object> Req) {
        String Route = null, ID = "";
        if (PLAIN_ROUTES.contains(Path)) {
            Route = Path;
        } else {
            for (String Prefix : ID_ROUTES) {
                if (Path.startsWith(Prefix)) {
                    ID = Path.substring(Prefix.length());
                    if (ID.length() > 0 && !ID.contains("/"))
                        Route = Prefix;
                    break;
                }
            }
        }
        if (Route == null)
            return null;
        if (Req == null)
            return Err("1", "the body is not a JSON object");

        switch (Route) {
            case "/api/auth/login":
                return Login(Req);
            case "/api/auth/refresh":
                return Refresh(Req);
            case "/api/auth/forgetPwd":
                return ForgetPwd(Req);
        }

        String Token = Str(Req.get("token"));
        Map<String, Object> U = UserOfToken(Token);
        if (U == null)
            return Err("4", "invalid token");

        try {
            return Authorized(Route, ID, Token, U, Req);
        } catch (Refusal R) {
            return R.Reply;
        }
    }

    private Map<String, Object> Authorized(String Route, String ID, String Token, Map<String, Object> U, Map<String, Object> Req) {
        switch (Route) {
            case "/api/auth/logout":
                return Logout(Token);
            case "/api/auth/changePwd":
                return ChangePwd(U, Req);
            case "/api/auth/setLanguage":
                return SetLanguage(U, Req);
            case "/api/project/list":
                return ProjectList(U);
            case "/api/user/info/":
                return UserInfo(U, ID);
            case "/api/user/update/":
                return UserUpdate(U, ID, Req);
            case "/api/group/list":
                return GroupList(U, Req);
            case "/api/group/info/":
                return GroupInfo(U, ID);
            case "/api/dataitem/listByIds":
                return DataItemList(U, Req);
            case "/api/dataitem/info/":
                return DataItemInfo(U, ID);
            case "/api/dataitem/setValue/":
                return SetValue(U, ID, Req);
            case "/api/device/listByIds":
                return DeviceList(U, Req);
            case "/api/device/info/":
                return DeviceInfo(U, ID);
            case "/api/p2p/request/":
                return P2PRequest(U, ID);
            case "/api/log/alertOfDataitems":
                return AlertLogList(U, Req);
            case "/api/log/notification":
                return NotificationList(U);
            case "/api/history/instant":
                return HistoryInstant(U, Req);
            case "/api/history/data":
                return HistoryData(U, Req);
            case "/api/graph/list":
                return GraphList(U, Req);
            default:
                return null;
        }
    }

    //------------------------------------------------------------------------------------------
    // Auth

    private Map<String, Object> Login(Map<String, Object> Req) {
        String Project = Str(Req.get("project")), Email = Str(Req.get("email")), Password = Str(Req.get("password"));
        if (Project.isEmpty() || Email.isEmpty() || Password.isEmpty())
            return Err("1", "project, email and password are required");
        if (Find(Projects, "name", Project) == null)
            return Err("7", "project not found");
        Map<String, Object> U = null;
        for (Map<String, Object> X : Users)
            if (Project.equals(Str(X.get("project"))) && Email.equalsIgnoreCase(Str(X.get("email"))))
                U = X;
        if (U == null)
            return Err("3", "user not found");
        if (!Password.equals(Str(U.get("password"))))
            return Err("8", "wrong password");
        if (Bool(U.get("blocked")))
            return Err("9", "blacklisted");
        String Fcm = Str(Req.get("fcm_token"));
        if (!Fcm.isEmpty())
            U.put("fcm_token", Fcm);
        return IssueTokens(U);
    }

    private Map<String, Object> Refresh(Map<String, Object> Req) {
        String RT = Str(Req.get("refresh_token"));
        if (RT.isEmpty())
            return Err("1", "refresh_token is required");
        Session S = RefreshTokens.get(RT);
        if (S == null || S.ExpiresAt <= Now()) {
            RefreshTokens.remove(RT);
            return Err("4", "invalid refresh token");
        }
        RefreshTokens.remove(RT);
        Map<String, Object> U = Find(Users, "id", S.UserID);
        if (U == null)
            return Err("4", "invalid refresh token");
        return IssueTokens(U);
    }

    private Map<String, Object> IssueTokens(Map<String, Object> U) {
        String UserID = Str(U.get("id"));
        String Token = RandomToken(), RT = RandomToken();
        long Now = Now();
        Tokens.put(Token, new Session(UserID, Now + TokenLifetime, RT));
        RefreshTokens.put(RT, new Session(UserID, Now + RefreshLifetime, Token));
        Map<String, Object> R = Ok();
        R.put("token", Token);
        R.put("expired_time", TokenLifetime);
        R.put("refresh_token", RT);
        R.put("type", Str(U.get("role")));
        R.put("user_id", UserID);
        return R;
    }

    private String RandomToken() {
        byte[] B = new byte[16];
        Rand.nextBytes(B);
        StringBuilder SB = new StringBuilder();
        for (byte X : B)
            SB.append(String.format("%02x", X & 0xff));
        return SB.toString();
    }

    private Map<String, Object> UserOfToken(String Token) {
        Session S = Tokens.get(Token);
        if (S == null)
            return null;
        if (S.ExpiresAt <= Now()) {
            Tokens.remove(Token);
            return null;
        }
        return Find(Users, "id", S.UserID);
    }

    private Map<String, Object> Logout(String Token) {
        Session S = Tokens.remove(Token);
        if (S != null)
            RefreshTokens.remove(S.Pair);
        return Ok();
    }

    private Map<String, Object> ChangePwd(Map<String, Object> U, Map<String, Object> Req) {
        String Password = Str(Req.get("password"));
        if (Password.isEmpty())
            return Err("1", "password is required");
        U.put("password", Password);
        return Ok();
    }

    private Map<String, Object> ForgetPwd(Map<String, Object> Req) {
        String Project = Str(Req.get("project")), Email = Str(Req.get("email"));
        if (Project.isEmpty() || Email.isEmpty())
            return Err("1", "project and email are required");
        if (Find(Projects, "name", Project) == null)
            return Err("7", "project not found");
        for (Map<String, Object> X : Users) {
            if (Project.equals(Str(X.get("project"))) && Email.equalsIgnoreCase(Str(X.get("email")))) {
                System.out.println(LOG + "(a password reset mail would go to " + Str(X.get("email")) + ")");
                return Ok();
            }
        }
        return Err("3", "user not found");
    }

    private Map<String, Object> SetLanguage(Map<String, Object> U, Map<String, Object> Req) {
        String Language = Str(Req.get("language"));
        if (!Arrays.asList("cht", "chs", "en").contains(Language))
            return Err("1", "language must be cht, chs or en");
        U.put("language", Language);
        return Ok();
    }

    //------------------------------------------------------------------------------------------
    // Project and user

    private Map<String, Object> ProjectList(Map<String, Object> U) {
        Map<String, Object> P = Find(Projects, "name", Str(U.get("project")));
        List<Object> L = new ArrayList<>();
        if (P != null) {
            long Expire = Long.parseLong(Str(P.get("expire_time")));
            long Now = Now();
            int Status = Now >= Expire ? 2 : (Expire - Now <= ExpireWarnSec ? 1 : 0);
            Map<String, Object> V = new LinkedHashMap<>();
            V.put("name", Str(P.get("name")));
            V.put("expire_time", Expire);
            V.put("expireStatus", Status);
            L.add(V);
        }
        Map<String, Object> R = Ok();
        R.put("projects", L);
        return R;
    }

    /** A user may read and change their own profile; an admin role also those of its project. */
    private String UserAccess(Map<String, Object> U, Map<String, Object> Target) {
        if (Target == null)
            return "3";
        if (Str(Target.get("id")).equals(Str(U.get("id"))))
            return "0";
        if (IsAdmin(U) && Str(Target.get("project")).equals(Str(U.get("project"))))
            return "0";
        return "6";
    }

    private Map<String, Object> UserInfo(Map<String, Object> U, String ID) {
        Map<String, Object> T = Find(Users, "id", ID);
        String Code = UserAccess(U, T);
        if (!Code.equals("0"))
            return Err(Code, Code.equals("3") ? "user not found" : "no permission");
        Map<String, Object> V = new LinkedHashMap<>();
        V.put("id", Str(T.get("id")));
        V.put("project", Str(T.get("project")));
        V.put("email", Str(T.get("email")));
        V.put("type", Str(T.get("role")));
        V.put("name", Str(T.get("name")));
        V.put("nickname", Str(T.get("nickname")));
        V.put("phone", Str(T.get("phone")));
        V.put("image", Str(T.get("image")));
        V.put("cloud_enabled", T.get("cloud_enabled"));
        V.put("p2p_enabled", T.get("p2p_enabled"));
        V.put("language", Str(T.get("language")));
        Map<String, Object> R = Ok();
        R.put("user", V);
        return R;
    }

    private Map<String, Object> UserUpdate(Map<String, Object> U, String ID, Map<String, Object> Req) {
        Map<String, Object> T = Find(Users, "id", ID);
        String Code = UserAccess(U, T);
        if (!Code.equals("0"))
            return Err(Code, Code.equals("3") ? "user not found" : "no permission");
        for (String Key : Arrays.asList("name", "nickname", "phone"))
            if (Req.containsKey(Key))
                T.put(Key, Str(Req.get(Key)));
        return Ok();
    }

    private Map<String, Object> Upload(HttpExchange Ex, byte[] Body) {
        Map<String, String> Query = ParseQuery(Ex.getRequestURI().getRawQuery());
        Map<String, Object> U = UserOfToken(Query.getOrDefault("token", ""));
        if (U == null)
            return Err("4", "invalid token");
        String ID = Query.getOrDefault("id", "");
        if (ID.isEmpty())
            return Err("1", "id is required");
        Map<String, Object> T = Find(Users, "id", ID);
        String Code = UserAccess(U, T);
        if (!Code.equals("0"))
            return Err(Code, Code.equals("3") ? "user not found" : "no permission");

        String CT = Ex.getRequestHeaders().getFirst("Content-Type");
        String Boundary = null;
        if (CT != null && CT.toLowerCase().startsWith("multipart/form-data")) {
            for (String Param : CT.split(";")) {
                Param = Param.trim();
                if (Param.toLowerCase().startsWith("boundary="))
                    Boundary = Param.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (Boundary == null || Boundary.isEmpty())
            return Err("1", "multipart/form-data with a boundary was expected");
        byte[][] Part = FindFilePart(Body, Boundary);
        if (Part == null || Part[1].length == 0)
            return Err("1", "no file part named \"file\"");

        String Headers = new String(Part[0], StandardCharsets.UTF_8);
        String Ext = ImageExtension(Headers, Part[1]);
        UploadCount++;
        String Path = "/images/upload/user-" + ID + "-" + UploadCount + "." + Ext;
        Uploaded.put(Path, Part[1]);
        T.put("image", Path);
        Map<String, Object> R = Ok();
        R.put("image", Path);
        return R;
    }

    /** Returns {part headers, part data} of the part named "file", or null. */
    private static byte[][] FindFilePart(byte[] Body, String Boundary) {
        byte[] Delim = ("--" + Boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] EndOfPart = ("\r\n--" + Boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] HeaderEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int At = IndexOf(Body, Delim, 0);
        while (At >= 0) {
            int Start = At + Delim.length;
            if (Start + 2 <= Body.length && Body[Start] == '-' && Body[Start + 1] == '-')
                return null;
            if (Start + 2 <= Body.length && Body[Start] == '\r' && Body[Start + 1] == '\n')
                Start += 2;
            int HEnd = IndexOf(Body, HeaderEnd, Start);
            if (HEnd < 0)
                return null;
            int DataStart = HEnd + HeaderEnd.length;
            int DataEnd = IndexOf(Body, EndOfPart, DataStart);
            if (DataEnd < 0)
                return null;
            byte[] Headers = Arrays.copyOfRange(Body, Start, HEnd);
            String H = new String(Headers, StandardCharsets.UTF_8).toLowerCase();
            if (H.contains("name=\"file\"") || H.contains("name=file"))
                return new byte[][]{Headers, Arrays.copyOfRange(Body, DataStart, DataEnd)};
            At = DataEnd + 2;
        }
        return null;
    }

    private static int IndexOf(byte[] Hay, byte[] Needle, int From) {
        outer:
        for (int i = Math.max(0, From); i <= Hay.length - Needle.length; i++) {
            for (int j = 0; j < Needle.length; j++)
                if (Hay[i + j] != Needle[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static String ImageExtension(String Headers, byte[] Data) {
        if (Data.length >= 4 && (Data[0] & 0xff) == 0x89 && Data[1] == 'P' && Data[2] == 'N' && Data[3] == 'G')
            return "png";
        if (Data.length >= 2 && (Data[0] & 0xff) == 0xFF && (Data[1] & 0xff) == 0xD8)
            return "jpg";
        int F = Headers.toLowerCase().indexOf("filename=\"");
        if (F >= 0) {
            String Name = Headers.substring(F + "filename=\"".length());
            int Q = Name.indexOf('"');
            if (Q >= 0)
                Name = Name.substring(0, Q);
            int Dot = Name.lastIndexOf('.');
            if (Dot >= 0) {
                String Ext = Name.substring(Dot + 1).toLowerCase();
                if (Ext.matches("[a-z0-9]{1,5}"))
                    return Ext;
            }
        }
        return "jpg";
    }

    private static Map<String, String> ParseQuery(String Raw) {
        Map<String, String> Q = new HashMap<>();
        if (Raw == null)
            return Q;
        for (String Pair : Raw.split("&")) {
            int Eq = Pair.indexOf('=');
            String K = Eq >= 0 ? Pair.substring(0, Eq) : Pair;
            String V = Eq >= 0 ? Pair.substring(Eq + 1) : "";
            Q.put(URLDecoder.decode(K, StandardCharsets.UTF_8), URLDecoder.decode(V, StandardCharsets.UTF_8));
        }
        return Q;
    }

    //------------------------------------------------------------------------------------------
    // Permissions

    private static boolean IsAdmin(Map<String, Object> U) {
        return Str(U.get("role")).toLowerCase().contains("admin");
    }

    private static String Permission(Map<String, Object> U, Map<String, Object> G) {
        String UserID = Str(U.get("id"));
        for (Map<String, Object> E : Maps(G.get("users")))
            if (UserID.equals(Str(E.get("id"))))
                return Str(E.get("permission"));
        return "";
    }

    /** A role containing "admin" sees every group of its project; others need RONLY or RW. */
    private static boolean GroupVisible(Map<String, Object> U, Map<String, Object> G) {
        if (!Str(G.get("project")).equals(Str(U.get("project"))))
            return false;
        if (IsAdmin(U))
            return true;
        String P = Permission(U, G);
        return P.contains("RONLY") || P.contains("RW");
    }

    private boolean ItemReadable(Map<String, Object> U, Map<String, Object> Item) {
        String ID = Str(Item.get("id")), DeviceID = Str(Item.get("device_id"));
        for (Map<String, Object> G : Groups) {
            if (!GroupVisible(U, G))
                continue;
            List<String> L = Strs(G.get("list"));
            if (L.contains(Str(G.get("type")).equals("device") ? DeviceID : ID))
                return true;
        }
        return false;
    }

    /** Writing needs an admin role, or RW on a data item group holding the item. */
    private boolean ItemWritable(Map<String, Object> U, Map<String, Object> Item) {
        String ID = Str(Item.get("id"));
        for (Map<String, Object> G : Groups) {
            if (!GroupVisible(U, G) || !Str(G.get("type")).equals("dataitem") || !Strs(G.get("list")).contains(ID))
                continue;
            if (IsAdmin(U) || Permission(U, G).contains("RW"))
                return true;
        }
        return false;
    }

    private boolean DeviceReadable(Map<String, Object> U, Map<String, Object> Device) {
        String ID = Str(Device.get("id"));
        for (Map<String, Object> G : Groups)
            if (GroupVisible(U, G) && Str(G.get("type")).equals("device") && Strs(G.get("list")).contains(ID))
                return true;
        for (Map<String, Object> Item : DataItems)
            if (ID.equals(Str(Item.get("device_id"))) && ItemReadable(U, Item))
                return true;
        return false;
    }

    private boolean ProjectExpired(Map<String, Object> U) {
        Map<String, Object> P = Find(Projects, "name", Str(U.get("project")));
        return P == null || Now() >= Long.parseLong(Str(P.get("expire_time")));
    }

    /** Cloud data needs the cloud flag and a project that has not expired. */
    private boolean CloudAllowed(Map<String, Object> U) {
        return Bool(U.get("cloud_enabled")) && !ProjectExpired(U);
    }

    private static boolean P2PAllowed(Map<String, Object> U) {
        return Bool(U.get("p2p_enabled"));
    }

    /** The optional "project" must exist and be the user's own. Returns null when it is fine. */
    private Map<String, Object> CheckProject(Map<String, Object> U, Map<String, Object> Req) {
        String Project = Str(Req.get("project"));
        if (Project.isEmpty())
            return null;
        if (Find(Projects, "name", Project) == null)
            return Err("7", "project not found");
        if (!Project.equals(Str(U.get("project"))))
            return Err("6", "no permission on this project");
        return null;
    }

    /** Ends a request early with an error reply (caught in Api). */
    private static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Map<String, Object> Reply;

        Refusal(String Code, String Msg) {
            super(Msg, null, false, false);
            Reply = Err(Code, Msg);
        }
    }

    /**
     * Looks every id up and returns the items in request order; refuses with "3" if one is
     * unknown and "6" if one may not be read.
     */
    private List<Map<String, Object>> ItemsOf(Map<String, Object> U, List<String> IDs, boolean Device) {
        List<Map<String, Object>> L = new ArrayList<>();
        for (String ID : IDs) {
            Map<String, Object> X = Find(Device ? Devices : DataItems, "id", ID);
            if (X == null)
                throw new Refusal("3", (Device ? "device " : "data item ") + ID + " not found");
            if (Device ? !DeviceReadable(U, X) : !ItemReadable(U, X))
                throw new Refusal("6", "no permission on " + ID);
            L.add(X);
        }
        return L;
    }

    //------------------------------------------------------------------------------------------
    // Groups

    private Map<String, Object> GroupList(Map<String, Object> U, Map<String, Object> Req) {
        String Type = Str(Req.get("type"));
        if (!Type.isEmpty() && !Type.equals("dataitem") && !Type.equals("device"))
            return Err("1", "type must be dataitem or device");
        Map<String, Object> PE = CheckProject(U, Req);
        if (PE != null)
            return PE;
        if (Type.equals("dataitem") && !CloudAllowed(U))
            return Err("6", "cloud service not enabled or expired");
        if (Type.equals("device") && !P2PAllowed(U))
            return Err("6", "P2P not enabled");
        List<Object> L = new ArrayList<>();
        for (Map<String, Object> G : Groups)
            if ((Type.isEmpty() || Type.equals(Str(G.get("type")))) && GroupVisible(U, G))
                L.add(GroupView(G));
        Map<String, Object> R = Ok();
        R.put("groups", L);
        return R;
    }

    private Map<String, Object> GroupInfo(Map<String, Object> U, String ID) {
        Map<String, Object> G = Find(Groups, "id", ID);
        if (G == null)
            return Err("3", "group not found");
        if (!GroupVisible(U, G))
            return Err("6", "no permission");
        Map<String, Object> R = Ok();
        R.put("group", GroupView(G));
        return R;
    }

    private Map<String, Object> GroupView(Map<String, Object> G) {
        boolean Device = Str(G.get("type")).equals("device");
        List<String> List = Strs(G.get("list"));
        boolean Alert = false;
        for (Map<String, Object> Item : DataItems)
            if (List.contains(Str(Item.get(Device ? "device_id" : "id"))) && Bool(Item.get("alert")))
                Alert = true;
        Map<String, Object> V = new LinkedHashMap<>();
        V.put("id", Str(G.get("id")));
        V.put("name", Str(G.get("name")));
        V.put("type", Str(G.get("type")));
        V.put("project", Str(G.get("project")));
        V.put("list", new ArrayList<Object>(List));
        V.put("alert", Alert);
        V.put("location", Str(G.get("location")));
        V.put("image", Str(G.get("image")));
        V.put("users", G.containsKey("users") ? G.get("users") : new ArrayList<>());
        V.put("access_device", G.containsKey("access_device") ? G.get("access_device") : new ArrayList<>());
        return V;
    }

    //------------------------------------------------------------------------------------------
    // Data items and devices

    private Map<String, Object> DataItemList(Map<String, Object> U, Map<String, Object> Req) {
        List<String> IDs = IdList(Req.get("ids"));
        if (IDs == null)
            return Err("1", "ids is required");
        if (!CloudAllowed(U))
            return Err("6", "cloud service not enabled or expired");
        List<Map<String, Object>> Items = ItemsOf(U, IDs, false);
        List<Object> L = new ArrayList<>();
        for (Map<String, Object> Item : Items)
            L.add(ItemView(Item));
        Map<String, Object> R = Ok();
        R.put("dataitems", L);
        return R;
    }

    private Map<String, Object> DataItemInfo(Map<String, Object> U, String ID) {
        if (!CloudAllowed(U))
            return Err("6", "cloud service not enabled or expired");
        List<Map<String, Object>> Items = ItemsOf(U, Arrays.asList(ID), false);
        Map<String, Object> R = Ok();
        R.put("dataitem", ItemView(Items.get(0)));
        return R;
    }

    private Map<String, Object> ItemView(Map<String, Object> Item) {
        Map<String, Object> V = new LinkedHashMap<>();
        V.put("id", Str(Item.get("id")));
        V.put("name", Str(Item.get("name")));
        V.put("device_id", Str(Item.get("device_id")));
        V.put("type", Str(Item.get("type")));
        V.put("value", Item.get("value"));
        V.put("cloud_status", (long) Num(Item.get("cloud_status"), 0));
        V.put("alert", Bool(Item.get("alert")));
        V.put("history_enable", Bool(Item.get("history_enable")));
        V.put("update_period", (long) Num(Item.get("update_period"), 30));
        return V;
    }

    private Map<String, Object> SetValue(Map<String, Object> U, String ID, Map<String, Object> Req) {
        if (!CloudAllowed(U))
            return Err("6", "cloud service not enabled or expired");
        Map<String, Object> Item = Find(DataItems, "id", ID);
        if (Item == null)
            return Err("3", "data item not found");
        if (!ItemReadable(U, Item) || !ItemWritable(U, Item))
            return Err("6", "no permission");
        if (!Req.containsKey("value") || Req.get("value") == null)
            return Err("1", "value is required");
        Object Value = TypedValue(Str(Item.get("type")), Req.get("value"));
        if (Value == null)
            return Err("1", "value does not fit type " + Str(Item.get("type")));
        Item.put("value", Value);
        Changes.get(ID).add(new Object[]{Now(), Value});
        return Ok();
    }

    /** The value as sent, if it fits the item's type; null if not. */
    private static Object TypedValue(String Type, Object V) {
        String T = Type.toUpperCase();
        if (V instanceof Double) {
            // A float the app widened to double (23.3f -> 23.299999237060547) is kept as 23.3.
            double D = (Double) V;
            if ((double) (float) D == D)
                V = Double.parseDouble(Float.toString((float) D));
        }
        if (T.equals("BOOLEAN") || T.equals("BIT")) {
            if (V instanceof Boolean)
                return V;
            if (V instanceof Long && ((Long) V == 0 || (Long) V == 1))
                return V;
            return null;
        }
        if (T.contains("HEX")) {
            String S = String.valueOf(V);
            return S.matches("(0[xX])?[0-9A-Fa-f]+") ? S : null;
        }
        if (T.contains("INT")) {
            if (V instanceof Long)
                return V;
            if (V instanceof Double && (Double) V == Math.rint((Double) V))
                return (long) (double) (Double) V;
            return null;
        }
        if (T.contains("FLOAT") || T.contains("DOUBLE") || T.contains("REAL"))
            return V instanceof Number ? V : null;
        return V;
    }

    private Map<String, Object> DeviceList(Map<String, Object> U, Map<String, Object> Req) {
        List<String> IDs = IdList(Req.get("ids"));
        if (IDs == null)
            return Err("1", "ids is required");
        if (!CloudAllowed(U) && !P2PAllowed(U))
            return Err("6", "no service enabled");
        List<Map<String, Object>> Found = ItemsOf(U, IDs, true);
        List<Object> L = new ArrayList<>();
        for (Map<String, Object> D : Found) {
            Map<String, Object> V = new LinkedHashMap<>();
            V.put("id", Str(D.get("id")));
            V.put("name", Str(D.get("name")));
            V.put("cloud_status", (long) Num(D.get("cloud_status"), 0));
            V.put("p2p_status", (long) Num(D.get("p2p_status"), 0));
            V.put("type_id", (long) Num(D.get("type_id"), 0));
            V.put("type_name", Str(D.get("type_name")));
            V.put("location", Str(D.get("location")));
            L.add(V);
        }
        Map<String, Object> R = Ok();
        R.put("devices", L);
        return R;
    }

    private Map<String, Object> DeviceInfo(Map<String, Object> U, String ID) {
        if (!CloudAllowed(U) && !P2PAllowed(U))
            return Err("6", "no service enabled");
        List<Map<String, Object>> Found = ItemsOf(U, Arrays.asList(ID), true);
        Map<String, Object> D = Found.get(0);
        Map<String, Object> V = new LinkedHashMap<>();
        V.put("id", Str(D.get("id")));
        V.put("name", Str(D.get("name")));
        V.put("type_id", (long) Num(D.get("type_id"), 0));
        V.put("type_name", Str(D.get("type_name")));
        V.put("location", Str(D.get("location")));
        V.put("cloud_status", (long) Num(D.get("cloud_status"), 0));
        V.put("p2p_status", (long) Num(D.get("p2p_status"), 0));
        V.put("device_info", D.get("device_info") instanceof Map ? D.get("device_info") : new LinkedHashMap<>());
        Map<String, Object> R = Ok();
        R.put("device", V);
        return R;
    }

    private Map<String, Object> P2PRequest(Map<String, Object> U, String ID) {
        if (!P2PAllowed(U))
            return Err("6", "P2P not enabled");
        List<Map<String, Object>> Found = ItemsOf(U, Arrays.asList(ID), true);
        Map<String, Object> D = Found.get(0);
        Map<String, Object> R = Ok();
        R.put("status", (long) Num(D.get("p2p_status"), 0));
        R.put("LIDFunMask", (long) Num(D.get("LIDFunMask"), 1));
        R.put("initial_string", Str(D.get("initial_string")));
        R.put("DID", Str(D.get("did")));
        return R;
    }

    //------------------------------------------------------------------------------------------
    // Logs

    private Map<String, Object> AlertLogList(Map<String, Object> U, Map<String, Object> Req) {
        List<String> IDs = IdList(Req.get("ids"));
        if (IDs == null)
            return Err("1", "ids is required");
        if (!CloudAllowed(U))
            return Err("6", "cloud service not enabled or expired");
        ItemsOf(U, IDs, false);
        List<Map<String, Object>> L = new ArrayList<>();
        for (Map<String, Object> A : AlertLogs) {
            String ItemID = Str(A.get("dataitem_id"));
            if (!IDs.contains(ItemID))
                continue;
            Map<String, Object> Item = Find(DataItems, "id", ItemID);
            long Start = StartSec - (long) (Num(A.get("start_ago_minutes"), 0) * 60);
            long Duration = (long) (Num(A.get("duration_minutes"), 0) * 60);
            Map<String, Object> V = new LinkedHashMap<>();
            V.put("id", Str(A.get("id")));
            V.put("dataitem_id", ItemID);
            V.put("dataitem_name", Item == null ? "" : Str(Item.get("name")));
            V.put("msg", Str(A.get("msg")));
            V.put("start_time", Start);
            V.put("end_time", Duration > 0 ? Start + Duration : 0L);
            V.put("start_value", A.get("start_value"));
            V.put("end_value", Duration > 0 ? A.get("end_value") : null);
            L.add(V);
        }
        L.sort((X, Y) -> Long.compare((Long) Y.get("start_time"), (Long) X.get("start_time")));
        Map<String, Object> R = Ok();
        R.put("logs", new ArrayList<Object>(L));
        return R;
    }

    private Map<String, Object> NotificationList(Map<String, Object> U) {
        if (!CloudAllowed(U))
            return Err("6", "cloud service not enabled or expired");
        List<Map<String, Object>> L = new ArrayList<>();
        for (Map<String, Object> N : Notifications) {
            Map<String, Object> Item = Find(DataItems, "id", Str(N.get("dataitem_id")));
            if (Item == null || !ItemReadable(U, Item))
                continue;
            Map<String, Object> V = new LinkedHashMap<>();
            V.put("id", Str(N.get("id")));
            V.put("dataitem_id", Str(Item.get("id")));
            V.put("msg", Str(N.get("msg")));
            V.put("time", StartSec - (long) (Num(N.get("ago_minutes"), 0) * 60));
            V.put("value", N.get("value"));
            L.add(V);
        }
        L.sort((X, Y) -> Long.compare((Long) Y.get("time"), (Long) X.get("time")));
        Map<String, Object> R = Ok();
        R.put("logs", new ArrayList<Object>(L));
        return R;
    }

    //------------------------------------------------------------------------------------------
    // History

    /**
     * An item's points between From and To (seconds, inclusive), ascending, as {time, value}.
     * Before the server started they are generated from the seed value at the item's period over
     * the last history days (value at the start = the seed). From the start on, an item whose
     * cloud_status isn't 0 reports its current value every period, and every setValue adds a point.
     */
    private List<Object[]> Points(Map<String, Object> Item, long From, long To) {
        long Now = Now();
        long Period = Math.max(1, (long) Num(Item.get("update_period"), 30));
        long Days = Item.containsKey("history_days") ? (long) Num(Item.get("history_days"), 0)
                : (Bool(Item.get("history_enable")) ? HistoryDays : 0);
        List<Object[]> Log = Changes.get(Str(Item.get("id")));
        Object Seed = Log.get(0)[1];
        List<Object[]> L = new ArrayList<>();

        // Generated past, before StartSec
        long GenFrom = Math.max(From, StartSec - Days * DAY);
        for (long T = CeilTo(GenFrom, Period); T < StartSec && T <= To; T += Period)
            L.add(new Object[]{T, Generate(Item, Seed, StartSec - T, Period)});

        // Since the start: periodic reports plus the changes themselves
        long LiveTo = Math.min(To, Now);
        if (LiveTo >= StartSec && LiveTo >= From) {
            TreeMap<Long, Object> Live = new TreeMap<>();
            if ((long) Num(Item.get("cloud_status"), 0) != 0) {
                int C = 0;
                for (long T = CeilTo(Math.max(From, StartSec + 1), Period); T <= LiveTo; T += Period) {
                    while (C + 1 < Log.size() && (Long) Log.get(C + 1)[0] <= T)
                        C++;
                    Live.put(T, Log.get(C)[1]);
                }
            }
            for (Object[] Change : Log) {
                long T = (Long) Change[0];
                if (T >= From && T <= LiveTo)
                    Live.put(T, Change[1]);
            }
            for (Map.Entry<Long, Object> E : Live.entrySet())
                L.add(new Object[]{E.getKey(), E.getValue()});
        }
        return L;
    }

    private static long CeilTo(long T, long Step) {
        return Math.floorDiv(T + Step - 1, Step) * Step;
    }

    /** The generated value Ago seconds before the start; Ago = 0 gives the seed. */
    private static Object Generate(Map<String, Object> Item, Object Seed, long Ago, long Period) {
        String Type = Str(Item.get("type")).toUpperCase();
        if (Seed instanceof Boolean)
            return ((Ago / 7200) % 2 == 1) != (Boolean) Seed;
        if (Type.contains("HEX") && Seed instanceof String) {
            String S = (String) Seed;
            String Prefix = S.startsWith("0x") || S.startsWith("0X") ? S.substring(0, 2) : "";
            String Digits = S.substring(Prefix.length());
            try {
                long V = Long.parseLong(Digits, 16) ^ ((Ago / (Period * 12)) % 16);
                String Out = Long.toHexString(V).toUpperCase();
                while (Out.length() < Digits.length())
                    Out = "0" + Out;
                return Prefix + Out;
            } catch (NumberFormatException NE) {
                return Seed;
            }
        }
        if (Seed instanceof Number) {
            double S = ((Number) Seed).doubleValue();
            double Amp = Math.max(1, Math.abs(S) * 0.1);
            double V = S - Amp * Math.sin(2 * Math.PI * Ago / DAY) + 0.3 * Amp * Math.sin(2 * Math.PI * Ago / 1800.0);
            if (Seed instanceof Long || Type.contains("INT"))
                return Math.round(V);
            return Math.round(V * 100) / 100.0;
        }
        return Seed;
    }

    private Map<String, Object> HistoryInstant(Map<String, Object> U, Map<String, Object> Req) {
        List<String> IDs = IdList(Req.get("dataitems"));
        if (IDs == null)
            return Err("1", "dataitems is required");
        if (!CloudAllowed(U))
            return Err("6", "cloud service not enabled or expired");
        List<Map<String, Object>> Items = ItemsOf(U, IDs, false);
        long Now = Now();
        List<Object> Data = new ArrayList<>();
        for (Map<String, Object> Item : Items) {
            // The last five minutes, or else the latest point before them
            List<Object[]> P = Points(Item, Now - 300, Now);
            if (P.isEmpty()) {
                long Period = Math.max(1, (long) Num(Item.get("update_period"), 30));
                List<Object[]> Older = Points(Item, Now - 300 - 2 * Period, Now);
                if (!Older.isEmpty())
                    P.add(Older.get(Older.size() - 1));
            }
            Data.add(Series(Item, P));
        }
        Map<String, Object> R = Ok();
        R.put("data", Data);
        return R;
    }

    /**
     * Points of each item between start_time and end_time, one per "unit" seconds (the first in
     * each), paged by offset and count over every item alike: end_index is the next offset and
     * left what remains of the longest series. Items with history_enable off have none.
     */
    private Map<String, Object> HistoryData(Map<String, Object> U, Map<String, Object> Req) {
        List<String> IDs = IdList(Req.get("dataitems"));
        Long Start = LongOf(Req.get("start_time")), End = LongOf(Req.get("end_time"));
        Long Offset = LongOf(Req.get("offset")), Count = LongOf(Req.get("count")), Unit = LongOf(Req.get("unit"));
        if (IDs == null || Start == null || End == null || Start > End)
            return Err("1", "dataitems, start_time and end_time are required");
        long Off = Offset == null ? 0 : Math.max(0, Offset);
        long Cnt = Count == null ? 100 : Math.max(1, Math.min(1000, Count));
        long Step = Unit == null ? 1 : Math.max(1, Unit);
        if (!CloudAllowed(U))
            return Err("6", "cloud service not enabled or expired");
        List<Map<String, Object>> Items = ItemsOf(U, IDs, false);

        List<Object> Data = new ArrayList<>();
        long Longest = 0;
        for (Map<String, Object> Item : Items) {
            List<Object[]> All = new ArrayList<>();
            if (Bool(Item.get("history_enable"))) {
                long Bucket = Long.MIN_VALUE;
                for (Object[] P : Points(Item, Start, End)) {
                    long B = Math.floorDiv((Long) P[0], Step);
                    if (B != Bucket) {
                        All.add(P);
                        Bucket = B;
                    }
                }
            }
            Longest = Math.max(Longest, All.size());
            int From = (int) Math.min(Off, All.size()), To = (int) Math.min(Off + Cnt, All.size());
            Data.add(Series(Item, All.subList(From, To)));
        }
        long EndIndex = Math.min(Off + Cnt, Math.max(Off, Longest));
        Map<String, Object> R = Ok();
        R.put("data", Data);
        R.put("end_index", EndIndex);
        R.put("left", Math.max(0, Longest - EndIndex));
        return R;
    }

    private static Map<String, Object> Series(Map<String, Object> Item, List<Object[]> Points) {
        List<Object> Values = new ArrayList<>();
        for (Object[] P : Points) {
            Map<String, Object> V = new LinkedHashMap<>();
            V.put("time", P[0]);
            V.put("value", P[1]);
            Values.add(V);
        }
        Map<String, Object> S = new LinkedHashMap<>();
        S.put("id", Str(Item.get("id")));
        S.put("name", Str(Item.get("name")));
        S.put("values", Values);
        return S;
    }

    private Map<String, Object> GraphList(Map<String, Object> U, Map<String, Object> Req) {
        Map<String, Object> PE = CheckProject(U, Req);
        if (PE != null)
            return PE;
        if (!CloudAllowed(U))
            return Err("6", "cloud service not enabled or expired");
        List<Object> L = new ArrayList<>();
        for (Map<String, Object> G : Graphs) {
            if (!Str(G.get("project")).equals(Str(U.get("project"))))
                continue;
            boolean Readable = true;
            for (String ID : Strs(G.get("dataitems"))) {
                Map<String, Object> Item = Find(DataItems, "id", ID);
                if (Item == null || !ItemReadable(U, Item))
                    Readable = false;
            }
            if (!Readable)
                continue;
            Map<String, Object> V = new LinkedHashMap<>();
            V.put("id", Str(G.get("id")));
            V.put("name", Str(G.get("name")));
            V.put("y_unit", Str(G.get("y_unit")));
            V.put("dataitems", new ArrayList<Object>(Strs(G.get("dataitems"))));
            V.put("colors", new ArrayList<Object>(Strs(G.get("colors"))));
            L.add(V);
        }
        Map<String, Object> R = Ok();
        R.put("graphs", L);
        return R;
    }

    //------------------------------------------------------------------------------------------
    // Small helpers

    private static long Now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, Object> Ok() {
        Map<String, Object> R = new LinkedHashMap<>();
        R.put("code", "0");
        return R;
    }

    private static Map<String, Object> Err(String Code, String Msg) {
        Map<String, Object> R = new LinkedHashMap<>();
        R.put("code", Code);
        R.put("error_msg", Msg);
        return R;
    }

    /** Numbers without a fraction print without ".0"; null prints as "". */
    private static String Str(Object V) {
        if (V == null)
            return "";
        if (V instanceof Double && (Double) V == Math.rint((Double) V) && !((Double) V).isInfinite())
            return Long.toString((long) (double) (Double) V);
        return V.toString();
    }

    private static double Num(Object V, double Default) {
        if (V instanceof Number)
            return ((Number) V).doubleValue();
        if (V instanceof Boolean)
            return (Boolean) V ? 1 : 0;
        try {
            return V == null ? Default : Double.parseDouble(V.toString().trim());
        } catch (NumberFormatException NE) {
            return Default;
        }
    }

    /** 1, "1", true and "true" are on. */
    private static boolean Bool(Object V) {
        if (V instanceof Boolean)
            return (Boolean) V;
        if (V instanceof Number)
            return ((Number) V).doubleValue() == 1;
        String S = Str(V).trim();
        return S.equals("1") || S.equalsIgnoreCase("true");
    }

    /** A number or a decimal string; null if missing or not a number. */
    private static Long LongOf(Object V) {
        if (V instanceof Number)
            return ((Number) V).longValue();
        if (V == null)
            return null;
        try {
            return (long) Double.parseDouble(V.toString().trim());
        } catch (NumberFormatException NE) {
            return null;
        }
    }

    /** A JSON array of ids (strings or numbers) as strings; null if missing or not an array. */
    private static List<String> IdList(Object V) {
        return V instanceof List ? Strs(V) : null;
    }

    private static List<String> Strs(Object V) {
        List<String> L = new ArrayList<>();
        if (V instanceof List)
            for (Object X : (List<?>) V)
                L.add(Str(X));
        return L;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> Maps(Object V) {
        List<Map<String, Object>> L = new ArrayList<>();
        if (V instanceof List)
            for (Object X : (List<?>) V)
                if (X instanceof Map)
                    L.add((Map<String, Object>) X);
        return L;
    }

    private static List<Map<String, Object>> ListOf(Map<String, Object> Data, String Key) {
        return Maps(Data.get(Key));
    }

    private static Map<String, Object> Find(List<Map<String, Object>> List, String Key, String Value) {
        for (Map<String, Object> X : List)
            if (Str(X.get(Key)).equals(Value))
                return X;
        return null;
    }
}
