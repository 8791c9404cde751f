/*
 * Stand-in for the two daemons that utauthd attaches to: the session
 * daemon (mode "session") and the device manager daemon (mode "devices").
 * It is not either program; it does what utauthd needs of them.
 *
 *   java stubs/Daemons.java session PORT AUTHD_HOST:CBPORT TOKENDIR
 *   java stubs/Daemons.java devices PORT AUTHD_HOST:CBPORT
 *
 * At start it sends "wakeup localhost:PORT NAME" to utauthd's call-back
 * port.  A "callback CBPORT COOKIE" request on PORT makes it attach to
 * the requester at CBPORT; it prints every line it is sent there.  The
 * session daemon keeps its sessions in memory (and loads those of the
 * token files at start), writes TOKENDIR/TOKEN (each dot a folder) on
 * create and deletes it on destroy.  Lines typed on its standard input
 * ("terminated SID [SECONDS]", "empty SID [SECONDS]") are sent to utauthd.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Hashtable;

public class Daemons {
    static Hashtable<String, String> sessions = new Hashtable<>(); // session id to token
    static File tokenDir;
    static PrintWriter channel;

    public static void main(String[] args) throws Exception {
        boolean session = args[0].equals("session");
        ServerSocket server = new ServerSocket(Integer.parseInt(args[1]));
        String me = "localhost:" + args[1];
        String authd[] = args[2].split(":");

        System.out.println("listening on " + args[1]);
        if (session) {
            tokenDir = new File(args[3]);
            load(tokenDir, "");
            new Thread(Daemons::notices).start();
        }
        try (Socket s = new Socket(authd[0], Integer.parseInt(authd[1]))) {
            writer(s).println("wakeup " + me + (session ? " SessionManager" : " DeviceManager"));
        } catch (IOException e) {
            System.out.println("wakeup not sent: " + e);
        }
        for (;;) {
            Socket s = server.accept();
            String line = reader(s).readLine();
            s.close();
            System.out.println(line);
            if (line == null || !line.startsWith("callback "))
                continue;
            String words[] = line.split(" ");
            Socket c = new Socket(s.getInetAddress(), Integer.parseInt(words[1]));
            PrintWriter out = writer(c);
            out.println("attach " + me + " " + words[2]);
            System.out.println("attached to " + s.getInetAddress().getHostAddress() + ":" + words[1]);
            new Thread(() -> serve(c, out, session)).start();
        }
    }

    static BufferedReader reader(Socket s) throws IOException {
        return new BufferedReader(new InputStreamReader(s.getInputStream(), "8859_1"));
    }

    static PrintWriter writer(Socket s) throws IOException {
        return new PrintWriter(new java.io.OutputStreamWriter(s.getOutputStream(), "8859_1"), true);
    }

    static void serve(Socket c, PrintWriter out, boolean session) {
        if (session)
            channel = out;
        try {
            BufferedReader in = reader(c);
            for (String line; (line = in.readLine()) != null;) {
                String reply = session ? answer(line.split(" ")) : null;
                System.out.println(line);
                if (reply != null)
                    out.println(reply);
            }
        } catch (IOException e) {
            System.out.println(e);
        }
        System.out.println("channel closed");
    }

    /*
     * create TOKEN, permit SID USER DEVICE SECRET, revoke SID REASON,
     * destroy SID.
     */
    static synchronized String answer(String w[]) throws IOException {
        if (w[0].equals("create")) {
            for (String sid : sessions.keySet())
                if (sessions.get(sid).equals(w[1]))
                    return "OK/create " + sid;
            String sid = new BigInteger(130, new SecureRandom()).toString(36);
            File f = tokenFile(w[1]);
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), sid + "\n");
            sessions.put(sid, w[1]);
            return "OK/create " + sid;
        }
        if (w.length < 2 || !sessions.containsKey(w[1]))
            return "ERR/" + w[0] + " unknown session";
        if (w[0].equals("destroy"))
            tokenFile(sessions.remove(w[1])).delete();
        return "OK/" + w[0];
    }

    static File tokenFile(String token) {
        return new File(tokenDir, token.replace('.', File.separatorChar));
    }

    static void load(File dir, String prefix) throws IOException {
        File files[] = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory())
                load(files[i], prefix + files[i].getName() + ".");
            else
                sessions.put(Files.readAllLines(files[i].toPath()).get(0), prefix + files[i].getName());
        }
    }

    static void notices() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null;) {
                if (channel != null)
                    channel.println(line);
            }
        } catch (IOException e) {}
    }
}
