// Stand-in for the update and authorization server the app asks at start (SUpdater.VersionChecker,
// update-server.example port 8200), which is not served. On each TCP connection it reads the
// request, a Java-serialized Object[] {package name, JSON text with ClientVersion, Device, Model,
// Product, Brand}, and answers a serialized String of JSON {isAuth, APPVersion, APKUrl}. It always
// refuses: isAuth false, as the licence it stands for is not granted here. It listens on
// 127.0.0.1; the run that uses it maps update-server.example there with the hosts file next to
// this one (-Djdk.net.hosts.file). Plain JDK only; `java updatestub.UpdateServer [port]` runs it alone.
package updatestub;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateServer {

    private static final String LOG = "[updatestub] ";
    private static final String REFUSAL = "{\"isAuth\":false,\"APPVersion\":88,\"APKUrl\":\"\"}";

    private final ServerSocket Server;
    /** Each request as it came: {package name, JSON text}. */
    private final List<Object[]> Requests = new CopyOnWriteArrayList<>();

    /** Starts on 127.0.0.1; port 0 takes any free port. */
    public static UpdateServer start(int port) {
        try {
            UpdateServer US = new UpdateServer(new ServerSocket(port, 10, InetAddress.getByAddress(new byte[] {127, 0, 0, 1})));
            Thread T = new Thread(US::Serve, "updatestub");
            T.setDaemon(true);
            T.start();
            return US;
        } catch (IOException E) {
            throw new UncheckedIOException(E);
        }
    }

    private UpdateServer(ServerSocket Server) {
        this.Server = Server;
    }

    public int getPort() {
        return Server.getLocalPort();
    }

    public List<Object[]> getRequests() {
        return Requests;
    }

    public void stop() {
        try {
            Server.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws InterruptedException {
        UpdateServer US = start(args.length > 0 ? Integer.parseInt(args[0]) : 8200);
        System.out.println(LOG + "update stand-in on 127.0.0.1:" + US.getPort());
        Thread.currentThread().join();  // its thread is a daemon, so the JVM would end here
    }

    private void Serve() {
        while (!Server.isClosed()) {
            try (Socket S = Server.accept()) {
                S.setSoTimeout(20000);
                ObjectInputStream In = new ObjectInputStream(S.getInputStream());
                // The request holds only Strings in an Object[]; nothing else is read.
                In.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.Object;java.lang.String;!*"));
                Object[] Request = (Object[]) In.readObject();
                Requests.add(Request);
                ObjectOutputStream Out = new ObjectOutputStream(S.getOutputStream());
                Out.writeObject(REFUSAL);
                Out.flush();
                System.out.println(LOG + "request " + Arrays.toString(Request) + " -> " + REFUSAL);
            } catch (Exception E) {
                if (!Server.isClosed()) System.out.println(LOG + "request failed: " + E);
            }
        }
    }
}
