package auth.utauthd;

import auth.sdk.Log;
import auth.sdk.Task;
import auth.sdk.TaskListener;
import auth.sdk.Utils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One terminal's token with its session.  The session is found or
 * created for the token, permitted with the record's cookie, and
 * revoked (or destroyed, when empty) when the record ends.
 */
public class AuthRecord implements TaskListener {

    /*
     * The records by SessionId.
     */
    static Hashtable records = new Hashtable();

    /*
     * The token in force, and the token that the terminal presented.
     */
    public String tokenName;
    public String insertToken;

    /**
     * Null until start succeeds; a record whose start fails is never returned by connect.
     */
    SessionId sid = null;
    private Terminal terminal;
    /**
     * Given to the session manager with a leading space on each permit, and checked by
     * compareCookie.
     */
    private String cookie = DaemonManager.newCookie();
    private String primaryId = null;
    /**
     * Counted up on each restart; status can leave out records above 0.
     */
    private int currentMod = 0;
    private Hashtable controllers = new Hashtable();
    private Hashtable annotations = new Hashtable();

    private AuthRecord(Terminal t, String token) {
        terminal = t;
        tokenName = token;
        insertToken = token;
    }

    /**
     * Serves terminals on the auth port.
     */
    public static void init(int port) {
        final ServerSocket authSocket;

        try {
            // When the port cannot be opened the daemon goes on without terminals; only the config
            // error is logged.
            authSocket = new ServerSocket(port);
        } catch (IOException e) {
            Log.configError("Cannot open auth port " + port + ": " + e);
            return;
        }
        new Thread("AuthRecord") {
            public void run() {
                for (;;) {
                    try {
                        Socket s = authSocket.accept();
                        // Each connection is served on a Worker thread of its own, so accept is
                        // never held up by a terminal.
                        Worker.begin(new Task(new Terminal(s), s, false));
                    } catch (IOException e) {
                        Log.unexpectedError("AuthRecord: cannot accept: " + e);
                        // An accept failure ends the loop; no more terminals are taken on this
                        // port.
                        return;
                    }
                }
            }
        }.start();
    }

    /*
     * The record of a terminal that presented its token; null when it
     * gets no session.
     */
    static AuthRecord connect(Terminal t, String token) {
        AuthRecord ar = new AuthRecord(t, token);

        return ar.start() ? ar : null;
    }

    /*
     * Gets the session of tokenName, permits it and tells the terminal.
     */
    private boolean start() {
        SessionManager sm = sessionManager();
        // No session manager and no session both end in false below.
        SessionId s = (sm == null) ? null : sm.sessionFactory(tokenName);

        // permit is called only when a session exists; the cookie goes with a leading space.
        if (s == null || !sm.permit(s, tokenName, terminal.id, " " + cookie)) {
            Log.unexpectedError("AuthRecord: no session for " + terminal.id);
            return false;
        }
        sid = s;
        // Registered before connInf is sent, so the record can be found by sid as soon as the
        // terminal knows its session.
        records.put(sid, this);

        Hashtable params = new Hashtable();
        params.put("sessionId", sid.getId());
        send("connInf", params);
        return true;
    }

    private static SessionManager sessionManager() {
        return SessionManager.getSessionManager(
            Configuration.sessionHost + ":" + Configuration.sessionPort);
    }

    /*
     * A terminal's message that carries a tag is the reply to the
     * controller registered under that tag.
     */
    void received(Hashtable msg) {
        String tag = (String) msg.get("tag");
        Controller c = (tag == null) ? null : (Controller) controllers.get(tag);

        if (c != null)
            c.response(msg);
        else
            Log.debug("AuthRecord: unclaimed message " + msg);
    }

    /*
     * The pending action after "authenticated": the record restarts
     * under the token TYPE.ID with a new session.
     */
    public void taskEvent(Object task) {
        Terminal t = (Terminal) ((Task) task).param;

        // The terminal lock keeps this restart from running at the same time as the end in
        // Terminal.taskEvent.
        t.lock();
        try {
            // The record has since ended or moved to another terminal; the action is dropped, but
            // finally still enables the terminal again.
            if (t != terminal)
                return;
            Hashtable params = t.getStoredParams();
            SessionManager sm = sessionManager();
            if (sm != null)
                sm.revoke(sid, "restart");
            // Removed only if sid still maps to this record.
            records.remove(sid, this);

            // e.g. stored type=card and id=1234 give the token "card.1234"; a missing key gives
            // "null".
            tokenName = params.get("type") + "." + params.get("id");
            currentMod++;
            // The old session is already revoked, so a failed restart disconnects the terminal.
            if (!start())
                disconnect("restart", true);
        } finally {
            t.setActionPending(false);
            t.unlock();
        }
    }

    /*
     * Ends the record: closes the connection and revokes the session,
     * or destroys it.
     */
    void end(String reason, boolean destroy) {
        Terminal t;

        // Taking and clearing terminal under the record's lock lets only the first caller go on;
        // later calls return at once.
        synchronized (this) {
            t = terminal;
            terminal = null;
        }
        if (t == null)
            return;
        t.close();
        // Removed only if sid still maps to this record.
        records.remove(sid, this);

        SessionManager sm = sessionManager();
        if (sm == null)
            return;
        // destroy removes the session; otherwise it is revoked with the reason.
        if (destroy)
            sm.destroySession(sid);
        else
            sm.revoke(sid, reason);
    }

    private void discInf(String reason, boolean restart, String time) {
        Hashtable params = new Hashtable();
        params.put("reason", reason);
        // Sent as the text "true" or "false".
        params.put("restart", "" + restart);
        if (time != null)
            params.put("time", time);
        send("discInf", params);
    }

    public void disconnect(String reason, boolean tokenRestart) {
        // discInf must go out first, since end closes the connection and clears terminal.
        discInf(reason, tokenRestart, null);
        end(reason, false);
    }

    /**
     * Run by the terminator: a terminated (rude) session is revoked,
     * an empty one destroyed.
     */
    public void terminate(int maxTime, boolean rude) {
        String reason = rude ? "terminated" : "empty";

        // Both kinds tell the terminal to restart and give maxTime as the time.
        discInf(reason, true, "" + maxTime);
        // An empty session (not rude) is destroyed; a terminated one is only revoked.
        end(reason, !rude);
    }

    public void redirect(Hashtable params) {
        send("redirectInf", params);
        end("redirect", false);
    }

    public void send(String module, Hashtable params) {
        // Read once, so an end on another thread cannot null it between check and use.
        Terminal t = terminal;

        if (t != null)
            t.send(module, params);
    }

    public void setController(String tag, Controller c) {
        // A null controller removes the tag, and later replies under it are logged as unclaimed.
        if (c == null)
            controllers.remove(tag);
        else
            controllers.put(tag, c);
    }

    public void annotate(String key, String value) {
        annotations.put(key, value);
    }

    public boolean compareCookie(String c) {
        return Utils.cookieMatch(c, cookie);
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public boolean isTerminated() {
        return terminal == null;
    }

    public String getPrimaryId() {
        return primaryId;
    }

    public String getIPAddress() {
        Terminal t = terminal;

        return (t == null) ? null : t.address;
    }

    /*
     * How many times the record's token was restarted.
     */
    public int getCurrentMod() {
        return currentMod;
    }

    public static int numberOfConnections() {
        return records.size();
    }

    public static AuthRecord getBySid(SessionId sid) {
        return (AuthRecord) records.get(sid);
    }

    public static AuthRecord getByTerminalId(String id) {
        for (Enumeration e = records.elements(); e.hasMoreElements();) {
            AuthRecord ar = (AuthRecord) e.nextElement();
            Terminal t = ar.terminal;
            // Ended records have a null terminal and never match.
            if (t != null && id.equals(t.id))
                return ar;
        }
        return null;
    }

    /*
     * Each record takes the primary terminal of its terminal's group,
     * none when its terminal is in no group.
     */
    public static void syncTerminalGroups(Hashtable terminalToDtuGroup,
                                          Hashtable primaryToDtuGroup) {
        for (Enumeration e = records.elements(); e.hasMoreElements();) {
            AuthRecord ar = (AuthRecord) e.nextElement();
            Terminal t = ar.terminal;
            // A terminal in no group gets a null primaryId.
            if (t != null)
                ar.primaryId = (String) terminalToDtuGroup.get(t.id);
        }
    }

    /*
     * One block a record; with dontShowRestarted, restarted records
     * are left out.
     */
    public static void status(OutputStream ostream, String dontShowRestarted)
        throws IOException {
        // Written in ISO 8859-1; characters outside it come out as '?'.
        BufferedWriter out =
            new BufferedWriter(new OutputStreamWriter(ostream, "8859_1"));

        for (Enumeration e = records.elements(); e.hasMoreElements();) {
            AuthRecord ar = (AuthRecord) e.nextElement();
            // Any non-null dontShowRestarted, whatever its text, hides records restarted at least
            // once.
            if (dontShowRestarted == null || ar.currentMod == 0)
                ar.status(out);
        }
        // Flushed but not closed; the caller owns ostream.
        out.flush();
    }

    void status(BufferedWriter out) throws IOException {
        Terminal t = terminal;

        // An ended record writes nothing, not even begin and end.
        if (t == null)
            return;
        // primaryId prints as "null" when the terminal is in no group.
        out.write("begin\nsessionId=" + sid.getId() +
                  "\ntokenName=" + tokenName +
                  "\ninsertToken=" + insertToken +
                  "\nterminalId=" + t.id +
                  "\nipAddress=" + t.address +
                  "\nprimaryId=" + primaryId +
                  "\nstate=" + (t.disabled ? "disabled" : "connected") + "\n");
        // Annotations follow the fixed keys in no set order.
        for (Enumeration e = annotations.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            out.write(key + "=" + annotations.get(key) + "\n");
        }
        out.write("end\n");
    }
}
