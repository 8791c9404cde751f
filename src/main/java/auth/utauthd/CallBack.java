/*
 * Listens on one server socket and runs a small line-based command protocol over each connection.
 * The run loop accepts sockets and passes each one to Worker as a Task whose listener is this
 * object. taskEvent then reads a single command line and dispatches it. Accepted socket commands
 * include the following. "attach" hands the socket to the registered DaemonManager whose cookie
 * matches. "control" gives it to a Control. Status and sync commands write a reply and close.
 * "continue" releases threads parked in waitForDebugger. The static daemonManagers list, the
 * singleton set by init and the debuggerWait monitor are shared by all workers. Managers must be
 * registered through setupCallBack before their daemon can attach.
 */
package auth.utauthd;

import auth.admin.Admin;
import auth.admin.UTDtuGroup;
import auth.admin.User;
import auth.sdk.Log;
import auth.sdk.Task;
import auth.sdk.TaskListener;
import auth.sdk.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * CallBack serves a socket port used by DaemonManagers to attach
 * to daemons.  It also supports status and control commands.
 */

public class CallBack implements Runnable, TaskListener {
    /**
     * Used only to build the listener thread's name, so the single thread that init starts is
     * named "CallBack0".
     */
    private static int cbcount = 0;
    private ServerSocket callBackSocket;

    /**
     * This Vector maintains a list of DaemonManagers whose cookies should
     * be matched against logins into the CallBack port.
     */
    private static Vector daemonManagers = new Vector();

    private static CallBack callBack = null;

    /*
     * waitForDebugger() blocks on this object until a "continue"
     * command is received.
     */
    private static Object debuggerWait = new Object();

    /**
     * Only logs. Instances are made through init(int), which uses the port constructor.
     */
    private CallBack() {
        Log.unexpectedError("attempt to instantiate CallBack()");
    }

    /**
     * Opens the listening socket. If opening fails, the error goes to Log.configError and
     * callBackSocket is left unassigned.
     */
    private CallBack(int cbport) {

        if (callBack != null)
            Log.configError("attempt to instantiate CallBack 2nd time.");

        try {
            callBackSocket = new ServerSocket(cbport);
        } catch (IOException ie) {
            Log.configError("Cannot open call back socket on port " + cbport +
                            ": " + ie);
        }
    }

    /*
     * amStatus: Print the authd start time and the number of desktops.
     */
    private void amStatus(OutputStream ostream) throws Exception {
        BufferedWriter out =
            new BufferedWriter(new OutputStreamWriter(ostream, "8859_1"));

        // The start time is divided by 1000 in integer arithmetic, so a value of 1234567 is
        // reported as 1234.
        out.write("starttime=" + (utauthd.startTime()/1000));
        out.write("\ndesktops=" +
                  AuthRecord.numberOfConnections());

        out.write("\n");
        out.flush();
    }

    /**
     * Expects the rest of the line to be "host:port cookie". For example, "attach h1:7000 abc"
     * gives host h1, port 7000 and cookie abc. A true result means the socket now belongs to a
     * DaemonManager, so the caller must not close it. A false result tells taskEvent to close it.
     */
    private boolean attach(Socket s, String value, StringTokenizer tk) {

	String host = null;
	String port = null;
	String cookie = null;

	try {
	    StringTokenizer tk2 =
		new StringTokenizer(tk.nextToken(), ":");
	    host = tk2.nextToken();
	    port = tk2.nextToken();

	    cookie = tk.nextToken();

	} catch (NoSuchElementException nse) {
	    Log.unexpectedError("CallBack: malformed command");
	    return false;
	}

	// The cookie value is masked with *** so that it never reaches the debug log.
	Log.debug("CallBack command = \"attach\"\" host = \""+ host + 
	    "\" port = \""+ port +
            "\" cookie\"=***\"");

	if (host == null || port == null || cookie == null) {
	    Log.notice("Invalid call back attempt: " + value);
	    return false;
	}

	/*
	 * Consume the cookie (call to Manager.setSocket()).
	 */
	search: {
	    // Iterates over a snapshot, so setupCallBack or clearCallBack running on another thread
	    // during setSocket cannot disturb the loop. Only the first matching manager receives the
	    // socket.
	    Vector dms = (Vector) daemonManagers.clone();

	    for (int i = 0; i < dms.size(); i++) {

		DaemonManager dm =
		    (DaemonManager) dms.elementAt(i);

		 if (Utils.cookieMatch(cookie, dm.cookie)) {
                         Log.debug("CallBack.attach: CALLING dm.setSocket() managerName = " + dm.getName());
			 dm.setSocket(s);
                         Log.debug("CallBack.attach: dm.setSocket() returned");
			 // Clearing cookie is the flag that the check after this block uses to tell a match
			 // from no match.
			 cookie = null;
			 break search;
		 }
	     }
	}

	if (cookie != null) {
	    Log.unexpectedError("CallBack.attach: cookie NOT consumed");
	    return false;
	}

	Log.debug("CallBack.attach: cookie was consumed");

	return true;
    }

    /**
     * Only the socket is closed, and any close error is ignored. The reader and writer overloads
     * just drop their own local references; their streams end when the socket closes.
     */
    private void cleanup(Socket s) {

	if (s != null) {
	    try {
		s.close();
	    } catch (Exception cioe) {}
	    
            s = null;
        }
    }

    private void cleanup(Socket s, BufferedReader in) {

	cleanup(s);
	in = null;
    }

    private void cleanup(Socket s,
			 BufferedReader in,
			 BufferedWriter out) {
		cleanup(s, in);
		out = null;
    }

    /**
     * Removes a DaemonManager from the list of cookie holders.
     */
    public static void clearCallBack(DaemonManager dm) {
        Log.debug(" call clearCallBack with dm : " + dm);
        // Removes the first occurrence only. Nothing happens if the manager is not registered.
        daemonManagers.removeElement(dm);
    }

    /**
     * Expects "control <sessionId>". Replies with an error line when the token is missing, cannot
     * be parsed as a SessionId, or names no live session. On success, Control takes over the
     * reader and writer and runs via execute(). The caller then leaves the socket open. On a false
     * result the caller closes it.
     */
    private boolean control(BufferedReader in,
			    BufferedWriter out,
			    StringTokenizer tk) {

	SessionId sid;

	try {
	    sid = new SessionId(tk.nextToken());

	} catch (Exception e) {
	    String m;
	    
	    if ( e instanceof NoSuchElementException)
		m = "error: malformed command";
	    else
		m = "error: malformed session id";
	    
	    Log.unexpectedError(m);
	    print(out, m);
	    return false;
	}

	AuthRecord ar = AuthRecord.getBySid(sid);
	Control ctrl = null;

	// A session that is still recorded but terminated is refused in the same way as an unknown
	// one. Only the partial id is echoed back.
	if (ar == null || ar.isTerminated()) {
	    print(out, "error: invalid sessionId " + sid.partialId());
	    return false;
	}

	try {
	    Log.debug("Callback:: locking for set controller");
	   ctrl = new Control(in, out, ar);
	} catch (Exception f) {
	    Log.unexpectedError("error: Callback.control failed" + f);
	    return false;
	} 
	
	if ( ctrl != null)
	    ctrl.execute();

	return true;
    }

    /*
     * Report where the primary terminal of the given session's
     * terminal group is located.
     */
    private void findPrimary(StringTokenizer tk, BufferedWriter out)
	throws Exception {
	
	/*
	 * Response sent back to the caller.
	 */
	String rs = "";
	String id = tk.nextToken();

	AuthRecord r = AuthRecord.getBySid(new SessionId(id));
	if (r != null) {
	    Terminal t = r.getTerminal();
	    if (t != null) {

		/*
		 * Hold the terminal lock while looking up the primary.
		 */
		t.lock();

		try {

		    // The reply is chosen in this order. "error: no primary" is sent when there is no
		    // primary id. "localhost" is sent when the primary terminal has a record in this
		    // process. Otherwise GroupManager's answer is sent, and nothing at all is written if
		    // that answer is null.
		    String primary = r.getPrimaryId();
		    String ipaddr = r.getIPAddress();

		    if (primary == null)
			 rs = "error: no primary";
		    /*
		     * If the primary is local, return "localhost".
		     */
		    else if (AuthRecord.getByTerminalId(primary) != null)
			 rs = "localhost";
		    else {
			rs = GroupManager.findPrimary(primary, ipaddr);
		    }
	
		    if (rs != null) {
			print(out, rs);
		    }
		} finally {
		    // Unlocking in finally keeps the terminal from staying locked when the lookup or the
		    // write throws.
		    t.unlock();
		}
	    }
	}
    }

    /**
     * Only the first call creates the listener and its thread. Later calls, even with another
     * port, are ignored.
     */
    public static void init(int port) {
	if (callBack == null) {
	    callBack = new CallBack(port);
	    new Thread(callBack, "CallBack" + (cbcount++)).start();
	}
    }

    /**
     * Writes s as one flushed line. Returns false when out is null or the write fails; the failure
     * is logged, not thrown.
     */
    private boolean print(BufferedWriter out, String s) {
	if (out == null)
	    return false;

	try {
	    out.write(s);
	    out.newLine();
	    out.flush();
	    return true;
	} catch (Exception e) {
	    Log.unexpectedError("error: CallBack.print: " + e);
	}

	return false;
    }

    private String recv(BufferedReader in) throws IOException {
	return in.readLine();
    }

    /**
     * Serves forever on this thread. Each accepted socket gets Configuration.cbtimeout as its read
     * timeout before it is queued. An IOException from accept closes that socket and ends the
     * loop, after which no new connections are served.
     */
    public void run() {
	Socket s = null;
        Log.debug("CallBack.run()");
	for (;;) {
	    s = null;
	    try {
                s = callBackSocket.accept();
		s.setSoTimeout(Configuration.cbtimeout);
                Log.debug("CallBack accept: socket s = " + s);
		Worker.begin(new Task(this, s, false));
	    } catch (IOException ie) {
		Log.unexpectedError("Cannot accept on socket: " + ie);
		cleanup(s);
		return;
	    }
	}
    }

    /**
     * Adds a DaemonManager to the list of cookie holders.
     */
    public static void setupCallBack(DaemonManager m) {

        Log.debug(" call setupCallBack with dm : " + m);
        /*
         * Clear call back in case there is an old pointer to this
         * DaemonManager already there.
         */
	clearCallBack(m);
	daemonManagers.addElement(m);
    }

    /*
     * Retrieves the MULTIHEAD dtu group memberships and uses them
     * to sync the terminal groups.  If the given generation number
     * is not valid, the caller is told to retry.
     */
    private void syncTerminalGroupsFromDB(StringTokenizer tk, 
					  BufferedWriter out) throws Exception {
	/*
	 * Table mapping terminal IDs to the primary terminal ID of their group
	 */
	Hashtable terminalToDtuGroup = new Hashtable(10);
	/*
	 * Table mapping primary terminal IDs to DTUGID class objects
	 */
	Hashtable primaryToDtuGroup = new Hashtable(10);
	Admin admin = Admin.getAdmin();
	/*
	 * Default response is no retry.
	 */
	String response = "retry=false";
	int generation;

	try {
	    generation = Integer.parseInt(tk.nextToken());
	} catch (Exception e) {
	    String m = "error: malformed command. Missing generation number";
	    Log.unexpectedError(m);
	    print(out, m);	    
	    return;
	}

	if (admin == null) {
	    return;
	}

	if (!admin.isGenerationValid("MULTIHEAD", generation)) {
	    String m = "retry=true";
	    Log.debug("Callback:sending out a resync notice");
	    print(out, m);	    
	    return;
	}

	UTDtuGroup dtuGrps[] = 
	    admin.getDtuGrpByDtuGID(null, "MULTIHEAD");


	if (dtuGrps != null) {
	    Log.debug("Callback:sync group length = " + dtuGrps.length);
	    for (int i = 0; i < dtuGrps.length; i++) {

		// For example, CIDs [A, B, C] with primary index 1 give primary B. The primary table maps
		// B to the group, and the terminal table maps A, B and C each to B. A CID that appears in
		// two groups keeps the mapping from the later group.
		int primIdx = dtuGrps[i].getPrimaryIdx();
		String cids[] = dtuGrps[i].getDtuCIDs();
		String primCid = cids[primIdx];

		primaryToDtuGroup.put(primCid, dtuGrps[i]);

		for (int j = 0; j < cids.length; j++) {

		    terminalToDtuGroup.put(cids[j], primCid);
		}
	    }
	}
	
	// Runs even when no groups come back; the tables are then empty.
	AuthRecord.syncTerminalGroups(terminalToDtuGroup, primaryToDtuGroup);

	print(out, response);

    }

    /*
     * Handles the command read from a newly accepted socket.
     */

    public void taskEvent(Object t) {

	String input;

	Socket s = (Socket)((Task) t).param;
	BufferedReader in = null;

	try {

	    try {

		in =
		    new BufferedReader(new InputStreamReader(s.getInputStream(),
							       "8859_1"));

		s.setSoTimeout(15000);

		input = recv(in);

                Log.debug("CB.taskEvent: input = " + input);

		// Clearing the timeout to 0 means later reads on a socket kept by a DaemonManager or a
		// Control do not time out.
		s.setSoTimeout(0);

	    } catch (Exception re) {
		Log.unexpectedError("CB.taskEvent:read"+" failed : e = " + re);
		cleanup(s);
		return;
	    }

	    // A null line means the peer closed the connection before sending a full line.
	    if (input == null) {
		cleanup(s, in);
		return;
	    }

	    StringTokenizer tk =
		new StringTokenizer(input, " \t");

	    BufferedWriter sockOut = null;
	    String command = null;

	    try {
		command = tk.nextToken();
                Log.debug("CallBack: command=" + command);
	    } catch (NoSuchElementException nse) {
		Log.unexpectedError("CallBack: malformed command");
		cleanup(s);
		return;
	    }

	    /*
	     * Only daemons, which attach with a cookie, are served from
	     * another host.
	     */
	    if (!command.equals("attach") && !command.equals("wakeup") &&
		!s.getInetAddress().isLoopbackAddress()) {
		Log.unexpectedError("CallBack: " + command +
				    " refused from " + s.getInetAddress());
		cleanup(s, in);
		return;
	    }

	    /*
	     * We keep socket s for call back within attach.
	     */
	    if (command.equals("attach")) {
		// The socket stays open on success because the matching DaemonManager now holds it.
		if (!attach(s, input, tk)) {
		    cleanup(s);
		}
		return;

	    } else if (command.equals("wakeup")) {

		wakeup(input, tk);
		cleanup(s, in);
		return;

	    /*
	     * Both the "status" and "dstatus" commands do the same thing.
	     */
	    } else if (command.equals("status") || command.equals("dstatus")) {
		// The optional second token is passed through to AuthRecord.status unchanged; null means
		// it was absent.
		String dontShowRestarted = null;
		try {
		    dontShowRestarted = tk.nextToken();
		} catch (NoSuchElementException ignore) {
		}
		try {
		    AuthRecord.status(s.getOutputStream(),
		    		      dontShowRestarted);
		} catch (IOException e) {}
		cleanup(s, in);
		return;

	    } else if (command.equals("ustatus")) {
		try {
		    userStatus(s.getOutputStream());
		} catch (Exception e) {}
		cleanup(s, in);

	    } else if (command.equals("amstatus")) {
		try {
		    amStatus(s.getOutputStream());
		} catch (Exception e) {}
		cleanup(s, in);
		
	    } else if (command.equals("gstatus")) {
		try {
		    GroupManager.status(s.getOutputStream());
		} catch (IOException e) {}
		cleanup(s, in);
	    } else if (command.equals("tstatus")) {

		// A missing group token throws before any output, so the client gets an empty reply. The
		// session id filter is optional.
		String grpToken = null;

		try {
		    grpToken = tk.nextToken();
		    /*
		     * The optional second parameter filters on the
		     * session identifier.
		     */
		    String sid = null;
		    try {
			sid = tk.nextToken();
		    } catch (NoSuchElementException ignore) {
		    }
		    GroupManager.tokenStatus(s.getOutputStream(), 
					     grpToken, sid);
		} catch (NoSuchElementException nse) {}
		cleanup(s, in);

	    } else if (command.equals("sessions")) {
		try {
		    /*
		     * This field is the session id (or part thereof)
		     * to search on.
		     */
		    String searchId = tk.nextToken();

		    /*
		     * Note: reuse the tokenStatus output formatter
		     */
		    GroupManager.tokenStatus(s.getOutputStream(), 
					     null, searchId);
		} catch (NoSuchElementException nse) {}

		cleanup(s, in);
	    } else if (command.equals("findPrimary")) {

		try {
		    sockOut =
			new BufferedWriter(new OutputStreamWriter(s.getOutputStream(),
								  "8859_1"));
		    findPrimary(tk, sockOut);

		} catch (Exception e) {}

		cleanup(s, in, sockOut);

	    } else if (command.equals("sync")) {

		// Only the MULTIHEAD type is acted on. Any other type closes the connection without a
		// reply.
		String type = null;

		try {
		    type = tk.nextToken();
		    if (type.equals("MULTIHEAD")) {
			sockOut =
			    new BufferedWriter(new OutputStreamWriter(s.getOutputStream(),
								      "8859_1"));	
			syncTerminalGroupsFromDB(tk, sockOut);
		    }
		} catch (Exception e) {}
		cleanup(s, in, sockOut);
		
	    } else if (command.equals("control")) {

		try {
		    sockOut =
			new BufferedWriter(new OutputStreamWriter(s.getOutputStream(),
								  "8859_1"));
		} catch (Exception e) {
		    cleanup(s, in, sockOut);
		    return;
		}

		// On success, the socket, reader and writer are left open for Control. Only the local
		// references are dropped.
		if (!control(in, sockOut, tk)) {
		    cleanup(s);
		}
		in = null;
		sockOut = null;

	    } else if (command.equals("continue")) {

		/*
		 * Release any thread blocked in waitForDebugger().
		 */
		synchronized (debuggerWait) {
		    try {
			// Wakes every thread waiting in waitForDebugger. If no thread is waiting at that
			// moment, the notification has no effect.
			debuggerWait.notifyAll();
		    } catch (Exception e) {} 
		}

		cleanup(s, in);
	    } else {
		Log.unexpectedError("CallBack: unrecognized command.");
		cleanup(s, in);
	    }

	} catch (Exception ae) {
	    // Catches anything a branch lets through. The socket is closed and the worker returns
	    // normally.
	    Log.unexpectedError("CallBack: disaster!. ae = " + ae);
            ae.printStackTrace();
	    cleanup(s);
	}
    }

    /**
     * Writes one block per user, running from "begin" to "end", and flushes after each block.
     * Status codes 0, 1 and 2 become never, insert and remove. Any other code becomes unknown.
     */
    private void userStatus(OutputStream ostream) throws Exception {
	User[] ustatus = Admin.getAdmin().getUstatus();

	BufferedWriter out =
	    new BufferedWriter(new OutputStreamWriter(ostream, "8859_1"));

	for (int i=0; i< ustatus.length; i++) {
	    User u = ustatus[i];
	    out.write("begin\n");
	    out.write("lastDesktopId=" + u.getLastDesktopId() + "\n");
	    out.write("userId=" + u.getId() + "\n");

	    switch (u.getStatus()) {
	    case 0:
		out.write("state=never\n");
		break;

	    case 1:
		out.write("state=insert\n");
		break;

	    case 2:
		out.write("state=remove\n");
		break;

	    default:
		out.write("state=unknown\n");
	    }

	    out.write("createTime=" + u.getCreateTime() + "\n");
	    out.write("lastTime=" + u.getLastTime() + "\n");
	    out.write("end\n");
	    out.flush();
	}
    }

    /**
     * Blocks the caller until a "continue" command arrives. An interrupt also ends the wait, and
     * it does so silently.
     */
    public static void waitForDebugger() {
	
	synchronized (debuggerWait) {
	    try {
		debuggerWait.wait();
	    } catch (Exception e) {} 
	}
    }

    /**
     * Expects "wakeup <mgrId> <daemonName>". If either token is missing, the error is logged and
     * nothing is forwarded. No reply is written in either case.
     */
    private void wakeup(String value, StringTokenizer tk) {
	String daemonName = null;
	String mgrId = null;

	try {
	    mgrId = tk.nextToken();
	    daemonName = tk.nextToken();

            Log.debug("CB.wakeup:" +" mgrId = " + mgrId + " daemonName = " + daemonName);

	} catch (NoSuchElementException nse) {
	    Log.unexpectedError("CallBack: missing command");
	    return;
	}

	DaemonManager.wakeup(mgrId, daemonName);
    }
}
