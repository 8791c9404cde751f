package auth.utauthd;

import auth.sdk.Log;
import auth.sdk.Task;
import auth.sdk.TaskListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One terminal connected to the auth port.  A message on its connection
 * is its name on one line, "key=value" lines, then "end".
 */
class Terminal implements TaskListener {
    private Socket socket;
    private BufferedReader in;
    private BufferedWriter out;
    /**
     * Held by the restart in AuthRecord.taskEvent and by the end of the connection, so they never
     * overlap.
     */
    private ReentrantLock lock = new ReentrantLock();
    private int tagCount = 0;
    private Hashtable storedParams = new Hashtable();
    private AuthRecord record = null;

    String id = null;
    String address;

    /*
     * Set by disable() until the pending action has run.
     */
    boolean disabled = false;

    /**
     * Both directions use ISO 8859-1, which maps each byte to one character, so any bytes read as
     * text.
     */
    Terminal(Socket s) throws IOException {
        socket = s;
        address = s.getInetAddress().getHostAddress();
        in = new BufferedReader(
            new InputStreamReader(s.getInputStream(), "8859_1"));
        out = new BufferedWriter(
            new OutputStreamWriter(s.getOutputStream(), "8859_1"));
    }

    /*
     * Serves the connection: the infoReq gets the terminal its record,
     * each later message goes to the record, and the record ends when
     * the terminal leaves.
     */
    public void taskEvent(Object task) {
        Hashtable msg = receive();

        if (msg != null) {
            // The first message gives the terminal id and token; its name line is not checked.
            id = (String) msg.get("terminalId");
            record = AuthRecord.connect(this, (String) msg.get("token"));
        }
        // No first message, or no session for it, closes the connection at once.
        if (record == null) {
            close();
            return;
        }
        // Messages are read on this thread until the stream ends or a read fails.
        while ((msg = receive()) != null)
            record.received(msg);

        // Taken so a pending restart cannot run while the record ends.
        lock();
        try {
            record.end("disconnect", false);
        } finally {
            unlock();
        }
    }

    private Hashtable receive() {
        try {
            // The first line is the message's name and is dropped; end of stream before it means
            // no message.
            if (in.readLine() == null)
                return null;
            Hashtable msg = new Hashtable();
            // End of stream inside a message ends it, and the partial message is returned.
            for (String s; (s = in.readLine()) != null && !s.equals("end");) {
                int idx = s.indexOf('=');
                // Lines without '=' or starting with it are skipped; the value keeps further '=',
                // e.g. "a=b=c" maps a to "b=c".
                if (idx > 0)
                    msg.put(s.substring(0, idx), s.substring(idx + 1));
            }
            return msg;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * synchronized so messages sent from different threads are not mixed line by line.
     */
    synchronized void send(String name, Hashtable params) {
        try {
            out.write(name + "\n");
            for (Enumeration e = params.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                out.write(key + "=" + params.get(key) + "\n");
            }
            out.write("end\n");
            out.flush();
        } catch (IOException e) {
            // A send failure is only logged; the connection stays open.
            Log.notice("Terminal " + id + ": cannot send " + name + ": " + e);
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {}
    }

    void lock() {
        lock.lock();
    }

    void unlock() {
        lock.unlock();
    }

    /*
     * A tag that no other controller of this terminal holds.
     */
    synchronized String getUniqueTag() {
        // Tags run c1, c2 and on, unique only within this terminal.
        return "c" + (++tagCount);
    }

    Hashtable getStoredParams() {
        return storedParams;
    }

    void setStoredParams(Hashtable params) {
        storedParams = (params == null) ? new Hashtable() : params;
    }

    void disable() {
        disabled = true;
    }

    /*
     * A pending action is run by the record; when it is done the
     * terminal is enabled again.
     */
    void setActionPending(boolean pending) {
        // The record runs the action on a Worker of its own; the terminal stays disabled until the
        // record calls this with false.
        if (pending)
            Worker.begin(new Task(record, this, false));
        else
            disabled = false;
    }
}
