package auth.utauthd;

import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Hashtable;

/**
 * The manager of the channel to another daemon.  The channel is opened
 * by a call back: the manager asks the daemon to call back and the
 * daemon attaches to the CallBack port with the manager's cookie.
 */
public abstract class DaemonManager {

    /*
     * The registered managers by manager id (host:port of the daemon).
     */
    private static Hashtable managers = new Hashtable();

    /**
     * One generator serves every cookie, of records and managers alike.
     */
    private static SecureRandom random = new SecureRandom();

    private String name;
    private String managerId;
    private String host;
    private int port;

    /**
     * Fixed for the manager's life; the daemon must present it when it attaches.
     */
    String cookie = newCookie();

    protected Socket socket = null;
    protected BufferedReader min = null;
    protected BufferedWriter mout = null;

    protected DaemonManager(String name, String managerId, String host,
                            int port) {
        this.name = name;
        this.managerId = managerId;
        this.host = host;
        this.port = port;
    }

    /*
     * A fresh random secret, letters and digits.
     */
    static String newCookie() {
        // 130 random bits in base 32: at most 26 characters, fewer when the top bits are zero.
        return new BigInteger(130, random).toString(32);
    }

    public String getName() {
        return name;
    }

    public boolean isConnected() {
        // Connected means a socket was set and not dropped since.
        return socket != null;
    }

    public static DaemonManager getManager(String managerId) {
        return (DaemonManager) managers.get(managerId);
    }

    public static void addManager(String managerId, DaemonManager m) {
        managers.put(managerId, m);
    }

    /**
     * Asks the daemon to call back to the CallBack port with the cookie.
     */
    public void initiateCallback() {
        // The request connection is closed once the line is sent; the daemon answers with a new
        // connection to cbport.
        try (Socket s = new Socket(host, port)) {
            BufferedWriter out = new BufferedWriter(
                new OutputStreamWriter(s.getOutputStream(), "8859_1"));
            // e.g. cbport 7010 gives the line "callback 7010 " followed by the cookie.
            out.write("callback " + Configuration.cbport + " " + cookie);
            out.newLine();
            out.flush();
        } catch (IOException e) {
            // A failed request is only logged; a later wakeup asks again.
            Log.notice(name + ": call back request to " + host + ":" +
                       port + " failed: " + e);
        }
    }

    /**
     * Takes the socket of the daemon that attached with the cookie.
     */
    public abstract void setSocket(Socket s);

    /**
     * A daemon that (re)started wants its manager to attach again.
     */
    public static void wakeup(String managerId, String daemonName) {
        DaemonManager m = getManager(managerId);

        // A manager that is connected ignores the wakeup.
        if (m == null) {
            Log.notice("wakeup from " + daemonName + " at " + managerId +
                       ": no such manager");
        } else if (!m.isConnected()) {
            Log.notice("wakeup from " + daemonName + ": calling back");
            m.initiateCallback();
        }
    }

    public String toString() {
        return name + " " + managerId + (isConnected() ? " connected" : "");
    }
}
