/*
 * Holds the channel to the device manager daemon: setSocket takes the socket of the daemon that
 * attached with the cookie, and sendMsg writes lines to it. A static table keeps the permit line
 * sent for each session. Any write failure drops the channel, which turns isConnected false so
 * that a later wakeup calls back again.
 */
package auth.utauthd;

import auth.sdk.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Hashtable;

/**
 * The manager of the channel to the device manager daemon, which is
 * told of each session's permit and revoke.
 */
public class DeviceManager extends DaemonManager {

    /*
     * The permitted sessions: SessionId to the permit line sent.
     */
    static Hashtable sidTbl = new Hashtable();

    DeviceManager(String managerId) {
        super("DeviceManager", managerId, Configuration.deviceHost,
              Configuration.devicePort);
    }

    public static String getDefaultId() {
        return Configuration.deviceHost + ":" + Configuration.devicePort;
    }

    public synchronized void setSocket(Socket s) {
        socket = s;
        try {
            mout = new BufferedWriter(
                new OutputStreamWriter(s.getOutputStream(), "8859_1"));
        } catch (IOException e) {
            Log.unexpectedError("DeviceManager.setSocket: " + e);
            drop();
        }
    }

    /**
     * Throws while unconnected. It shares this object's lock with setSocket, so lines sent from
     * different threads never interleave.
     */
    public synchronized void sendMsg(String msg) throws IOException {
        if (mout == null)
            throw new IOException("DeviceManager not connected");
        try {
            mout.write(msg);
            mout.newLine();
            mout.flush();
        } catch (IOException e) {
            drop();
            throw e;
        }
    }

    /**
     * Errors on close are ignored, and clearing socket is what marks the manager as unconnected.
     */
    private void drop() {
        try {
            socket.close();
        } catch (IOException e) {}
        socket = null;
        mout = null;
    }

    static boolean existsSid(SessionId sid) {
        return sidTbl.containsKey(sid);
    }

    static void addSidToTbl(SessionId sid, String msg) {
        sidTbl.put(sid, msg);
    }

    static void rmSidFromTbl(SessionId sid) {
        sidTbl.remove(sid);
    }
}
