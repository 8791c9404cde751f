package auth.utauthd;

import auth.sdk.JobQueue;
import auth.sdk.JobQueueEntry;
import auth.sdk.Log;
import auth.sdk.TaskListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A manager of the socket for communicating to the session daemon.
 */
public final class SessionManager extends DaemonManager implements Runnable, TaskListener {

  /**
   *  A mechanism for matching requests to replies: queue of hashtables.
   */
  private Vector                  fifo = new Vector();

  /**  The number of sessionManager instances that have been created:
   *   used to uniquify thread names
   */
  private static int              sessionManagerCount  = 0;

  /**
   *  The method used to terminate sessions.
   */
  private static Method           terminateMethod      = null;

  /**
   *  The terminator module runs its jobs on a job queue.
   */
  private static JobQueue         jobQueue             = null;

  /**
   *  The key to the device manager.
   */
  private static String           deviceManagerId      = DeviceManager.getDefaultId();

  /**
   *  Construct the sessionManager, specifying the daemon host.
   *  @param managerId the key for looking up the sessionManager
   */
  private SessionManager(String managerId) {
    super("SessionManager", managerId, Configuration.sessionHost,
      Configuration.sessionPort);
  }

  private AuthRecord authRecord = null;
  static
  {
      Log.debug("Initializing Terminator");
      try
      {
          jobQueue = new JobQueue("Terminator");
          terminateMethod =
              AuthRecord.class.getMethod("terminate",
                  new Class[] { Integer.TYPE, Boolean.TYPE });
      }
      catch (NoSuchMethodException e)
      {
          Log.configError(
              "Cannot get AuthRecord.terminate method" + e);
          // The daemon cannot work without the terminator, so a missing method ends the process at
          // class load.
          System.exit(1);
      }

      Log.debug("Terminator Initialized");
  }

  /**
   *  waits on the hashtable set by the reader.
   *  @param confirm, the hashtable that the reader puts the result into.
   *  @return the result set by the Reader
   */
  private String confirmation(Hashtable confirm)
  {
      String result;

      //  Wait for the reply:
      synchronized (confirm)
      {
        // The loop guards against spurious wakeups; an interrupt is only logged and the wait
        // resumes, so a missing reply blocks the caller until run() supplies one.
        while (!((Boolean) confirm.get("done")).booleanValue())
        {
          try {
            confirm.wait();
          } catch (InterruptedException e) {
            Log.unexpectedError( "SessionManager.confirmation: " + e );
          }
        }
      }
      // Read outside the lock; this relies on "result" having been written before "done" was set
      // true under that lock.
      result = (String) confirm.get("result");
      Log.debug("SessionManager.confirmation: \"" + result + "\"");
      return result;
  }

  public boolean destroySession(SessionId sessionId)
  {
    String response;
    String request;
    Throwable tr = new Throwable("SessionManager.destroySession: ");
    tr.fillInStackTrace();
    ByteArrayOutputStream ba = new ByteArrayOutputStream();
    PrintWriter pr = new PrintWriter(ba);
    tr.printStackTrace(pr);
    pr.flush();
    Log.debug(ba.toString());

    request = "destroy " + sessionId.getId();

    // Confirm for authd
    Hashtable confirm;
    try{
      confirm = request(sessionId, request);
    }
    catch(Exception e)
    {
      Log.unexpectedError("sm destroy error: " + e);
      return false;
    }

    response = confirmation(confirm);
    if (response.startsWith("OK/destroy"))
    {
      sendMsgToDeviceManager(sessionId, request, false);
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Handles a daemon notice of the form "<command> <sid> [seconds]"; a missing seconds field means
   * 0.
   */
  private void empty(String str, boolean hardKill)
  {
      StringTokenizer tok = new StringTokenizer(str, " ");
      tok.nextToken(); // the command itself
      String sid = tok.hasMoreTokens() ? tok.nextToken() : null;
      String sto = null;
      try{
          sto = tok.nextToken();
      }
      catch (NoSuchElementException e)
      {
         sto = "0";
      }
      // A non-numeric seconds field throws NumberFormatException out to run(), ending the reader
      // thread.
      int xsec = Integer.parseInt(sto);
      if (sid != null)
      {
          SessionId sess = null;
          try {
              sess = new SessionId(sid);
          } catch (Exception e) {
              Log.unexpectedError(
                  "SessionManager " +
                  (hardKill? "terminate" : "empty") + "(\"" + str +
                  "\"): invalid SessionId");
              return;
          }
          AuthRecord authRecord = AuthRecord.getBySid(sess);
          if (authRecord == null) {
              Log.notice(
                  (hardKill? "TERMINATE" : "EMPTY") + ": inactive session");
          } else {
              Log.notice(
                      (hardKill? "TERMINATE" : "EMPTY") + ": ACTIVE session");
              if(Configuration.terminateEnable == true)
              {
                  terminate(authRecord, xsec, hardKill);
              }
              else
              {
                  Log.notice(
                      (hardKill? "TERMINATE" : "EMPTY") +
                      ": empty session cleanup is disabled");
              }
          }
      } else {
          Log.unexpectedError("SessionManager.empty: bad argument: \""+
          str + "\"");
      }
  }

  /**
   *  Look up or construct the sessionManager for the given id.
   *  @param managerId the key for looking up the sessionManager
   *  @return the connected sessionManager, or null if it is not connected
   */
  public static synchronized SessionManager getSessionManager(String managerId) {
  Log.debug("Getting session manager ..");

    SessionManager sessionMgr =
      (SessionManager) getManager(managerId);

    if (sessionMgr == null) {
      // Instantiate it
      try {
          sessionMgr = new SessionManager(managerId);
      } catch (Exception e) {
        return null;
      }
      // setSocket is synchronized on this manager, so it cannot notify until wait() releases this
      // lock, avoiding a lost wakeup.
      synchronized (sessionMgr) {

        Log.notice("SessionManager.getSessionManager: Initiate callback to utsessiond at "+ managerId);
        CallBack.setupCallBack(sessionMgr);
        sessionMgr.initiateCallback();
        utauthd.attachInProgress = true;
        // Waits in 5-minute slices with no overall limit; only a connection, signalled by
        // setSocket's notifyAll, ends the loop.
        while (!sessionMgr.isConnected()) {
          //  If the socket is still null, wait here.
          //  XXX Is there some message: age detection needed?
          //  XXX lets wait for 5 mins before declare a connection error.
          try {
            Log.debug("SessionManager.getSessionManager: wait 5 mins");
            sessionMgr.wait(300000);
          } catch (InterruptedException e) {
            Log.unexpectedError(
              "SessionManager.getSessionManager: " + e );
          }
          if (sessionMgr.isConnected())
          {
              utauthd.attachInProgress = false;
              Log.debug("SessionManager.getSessionManager: socket connected : " + sessionMgr.socket);
              // Put it in the map
              addManager(managerId, sessionMgr);
              break;
          }
          else
          {
              Log.notice("SessionManager connection Not established yet..Continuing to wait for this connection");
          }

        } //isConnected

      } //synchronized

    }  //sessionMgr == null
    // A manager found already registered may have lost its socket since; callers then get null.
    if (!sessionMgr.isConnected())
    {
        sessionMgr = null;
    } //if
    return sessionMgr;
  }

  /**
   * Connect to the session daemon, then force-disconnect every session
   * in the device manager's table and clear the table.
   */
  public static void init (String managerId) {
      // Without a connected session daemon nothing is disconnected and the table keeps its
      // entries.
      if (getSessionManager(managerId) == null) return;
      for (Enumeration e = DeviceManager.sidTbl.keys();
          e.hasMoreElements();) {
          AuthRecord rec =
              AuthRecord.getBySid((SessionId) e.nextElement());
          Terminal terminal = (rec == null) ? null : rec.getTerminal();
          if (terminal != null) {
              terminal.lock();
              try {
                  rec.disconnect("Force disconnect", true);
              } finally {
                  terminal.unlock();
              }
          }
      }
      // Cleared after the loop, so entries whose terminal was null are dropped without a
      // disconnect.
      DeviceManager.sidTbl.clear();
  }

  public boolean permit( SessionId sid, String userName, String device,
      String stkn)
  {
    Hashtable confirm;
    String response;
    String request = "permit "+sid.getId()+" "+userName+
      " "+device;

    Log.debug("SessionManager.permit: request "+
          "\""+request+"\"");

    // stkn is appended with no separator; the token is expected to bring its own leading space.
    // The shorter request, without the token, is what is recorded and sent to the device manager.
    String fullRequest = request + stkn;

    Log.debug("SessionManager.permit: request "+
          "\""+fullRequest+"\"");
    try
    {
        confirm = request(sid, fullRequest);
    }
    catch(IOException e)
    {
        Log.unexpectedError( "SessionManager.permit: " + e );
        return false;
    }

    response = confirmation(confirm);


    if (response.startsWith("OK/permit"))
    {
        //  Record the permit and forward it to the device manager:
        sendMsgToDeviceManager(sid, request, true);
        return true;
    }
    else
    {
      Log.unexpectedError("SessionManager.permit: line=\"" + response + "\"");
      return false;
    }
  }

  public static SessionId readActiveSessionId(String targetHost)
  {
    String token;
    SessionId si = null;
    BufferedReader input = null;
    try
    {
      // Dots in the host name become path separators, so "a.b" is read from tokenDir/a/b.
      File file = new File(
            Configuration.tokenDir + File.separator +
            targetHost.replace('.', File.separatorChar));

      if (file.exists())
      {
        input = new BufferedReader(new InputStreamReader(new
        FileInputStream(file),"8859_1"));
        token = input.readLine();

        // Any failure, including an empty file giving a null token, is swallowed and yields null,
        // which makes sessionFactory request a new session.
        si = new SessionId(token);
        input.close();
        input = null;
      }
    }
    catch (Exception e)
    {
        try {if (input != null) input.close(); input = null;}
        catch (Exception ex) {}
    }

    Log.debug("readActiveSessionId " + targetHost + " " + si);
    return si;
  }

  private Hashtable request(SessionId sid, String request)
  throws IOException
  {
    // Keys used: "sid" (absent when sid is null), "message", "thread", "done", and later "result"
    // put by run().
    Hashtable confirm = new Hashtable(2);
    if (sid != null) confirm.put("sid", sid);
    confirm.put("message", request);
    confirm.put("thread", Thread.currentThread());
    confirm.put("done", new Boolean(false));

    BufferedWriter out = mout;
    if (out == null)
      throw new IOException("not connected");
      synchronized (out)
    {
      // The entry joins the fifo under the same lock as the write, so fifo order matches wire
      // order; run() pairs each reply with the oldest entry, relying on the daemon answering
      // requests in order.
      fifo.addElement(confirm);
      Log.debug("SessionManager.request: \"" + request + "\"");
      try {
          out.write(request);
          out.newLine();
          out.flush();
      } catch (IOException e) {
          fifo.removeElement(confirm);
          throw e;
      }
    }
    return confirm;
  }

  public boolean revoke(SessionId sid, String reason)
  {
    String response;
    Hashtable confirm;

        String request = "revoke " + sid.getId() + " " + reason;
        Log.debug("revoke request: " + request);

    try
    {
        // Confirm for authd
        confirm = request(sid, request);
    }
    catch(Exception e)
    {
        Log.unexpectedError("revoke error: " + e);
        return false;
    }

    response = confirmation(confirm);
    if (response.startsWith("OK/revoke"))
    {
      sendMsgToDeviceManager(sid, request, false);
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Serve the messages from the session daemon: terminated and emptied
   * notices, and replies to queued requests.
   */
  public void run() {
    String message;
    Hashtable confirm;

    for (;;) { // while there is still a connection to the Session Manager
      try {
      message = min.readLine();
      Log.debug("SessionManager.run(): readLine() = " + message);
      }
      catch(Exception e)
      {
        Log.unexpectedError("SessionManager.run: " + e );
        min = null;
        mout = null;
        try {
        socket.close();
        }catch (Exception x){}
        failPending();
        socket = null;
        return;
      }

      // End of stream: the connection is dropped and the device manager is told to revoke every
      // sid it holds. An exception from readLine ends the thread the same way but sends no
      // revokes.
      if ( message == null ) { // readLine() has returned null
        Log.unexpectedError("SessionManager.run: readLine returns null");

        min = null;
        mout = null;
        try {
          socket.close();
          } catch(Exception ckError){}

        failPending();
        socket = null;
        sendRevokeAllToDevMgr();
        return;
      }

      Log.debug("SessionManager.run: <"+message+">");

      // Daemon notices arrive on the same stream as replies; they are handled here and never
      // consume a fifo entry.
      if(message.startsWith("terminated")) {
          empty(message, true);
          continue;
      } else if(message.startsWith("empty")) {
          empty(message, false);
          continue;
      }

      // Get the first confirm on the fifo
      try {
        // Replies are matched by position only: an unsolicited line other than "terminated" or
        // "empty" takes the reply slot of the oldest pending request, and one with nothing pending
        // ends the process.
        confirm = (Hashtable) fifo.elementAt(0);
        fifo.removeElementAt(0);
      } catch (ArrayIndexOutOfBoundsException e) {
          Log.unexpectedError("SessionManager.run: No job to match with \""
        + message + "\" " + e);
          //This will dump errors
          System.exit(1);
          continue;
      }

      // "result" is stored before "done" becomes true, under the lock confirmation() waits on, so
      // a waiter that sees done also sees the result.
      synchronized(confirm) {
          confirm.put("result", message);
          confirm.put("done", new Boolean(true));
          confirm.notifyAll();
      }
    }
  }

  /*
   * The connection is gone: each request still waiting gets an error
   * reply.
   */
  private void failPending() {
    while (!fifo.isEmpty()) {
      Hashtable confirm = (Hashtable) fifo.remove(0);
      synchronized(confirm) {
          confirm.put("result", "ERR/closed connection closed");
          confirm.put("done", new Boolean(true));
          confirm.notifyAll();
      }
    }
  }

    private void sendMsgToDeviceManager(
            SessionId sid, String msg, boolean on)
    {
        //  on = true means add:
        DeviceManager devMgr = (DeviceManager)
        DeviceManager.getManager(deviceManagerId);

        if (on)
        {
            // A sid already in the table is neither re-added nor re-sent, so a repeated permit
            // reaches the device manager once.
            if (DeviceManager.existsSid(sid)) return;
            DeviceManager.addSidToTbl(sid, msg);
        }
        else DeviceManager.rmSidFromTbl(sid);

        if (devMgr != null)
        {
            try{
                devMgr.sendMsg(msg);
            } catch(Exception ex)
            {
                Log.debug("SM.sendMsgToDeviceManager(): devMgr request failed: e = " + ex);
            } //catch
        } //if
    }

    private void sendRevokeAllToDevMgr()
    {
        DeviceManager devMgr = (DeviceManager)
        DeviceManager.getManager(deviceManagerId);

        if (devMgr == null) return;
        for(Enumeration sid_enum = DeviceManager.sidTbl.keys();
            sid_enum.hasMoreElements();)
        {
            SessionId sid;
            try{
                sid = (SessionId) sid_enum.nextElement();
            } catch (java.util.NoSuchElementException ex)  {continue;}

            String msg = (String) DeviceManager.sidTbl.get(sid);
            if (msg == null) continue;

            String sessionId = null;
            String userName = null;

            // Stored messages look like "permit <sid> <user> <device>"; the second and third
            // tokens are the sid and the user.
            StringTokenizer whitespace = new StringTokenizer(msg, " ");
            if (whitespace.hasMoreTokens())
            {
                try{
                    whitespace.nextToken();
                    sessionId = whitespace.nextToken();
                    userName = whitespace.nextToken();
                } catch (java.util.NoSuchElementException ex)  {continue;}
            }
            msg = "revoke " + sessionId + " " + userName;
            try{
                devMgr.sendMsg(msg);
                Log.debug("SM.sendMsgToDeviceManager(): " + msg);
            } catch(Exception ex) {
                Log.debug("SM.sendMsgToDeviceManager(): devMgr request failed: e = " +
                        ex);
            } //catch
        } //for
    }


  /**
   *  Look up an active session for the target host, or request a new one
   *  from the session daemon.
   */
  public SessionId sessionFactory(String targetHost) {

    //  Check for an existing token file:
    SessionId si = readActiveSessionId(targetHost);
    String stkn;

    if (si != null) return si;

    // Request a new one
    String request = "create " +targetHost;
    Log.debug("SessionManager.sessionFactory: sending: \""+
              request+"\"");

    try {
      Hashtable confirm = request(null, request);
      stkn = confirmation(confirm);
    }
    catch(Exception e) {
      Log.unexpectedError("SessionManager.sessionFactory: " +
          "Cannot send create: "+ e );
      return null;
    }

    // Get Session Id from the response
    if (!stkn.startsWith("OK/create"))
    {
      Log.unexpectedError(
              "SessionManager.sessionFactory: " +
        "unable to create new session: \"" +
        stkn + "\"");
      return null;
    }

    StringTokenizer whitespace = new StringTokenizer(stkn, " ");
    //  Throw away the OK/create string from the front of the token:
    whitespace.nextToken();
    // A reply of just "OK/create" with no sid throws NoSuchElementException, which is not caught
    // here.
    stkn = whitespace.nextToken();
    try {
        si = new SessionId(stkn);
    } catch (Exception ex) {
        Log.unexpectedError("SessionManager.sessionFactory:" +
                  "invalid SID from utsessiond: " + ex);
        return null;
    }

    Log.debug("SessionManager.sessionFactory: CORONA_SESSION="
        +si);

    return si;
  }
  /**
  * Attach the session manager socket after successfully callback.
  *
  * @param s   The new socket to utsessiond.
  */
  public synchronized void setSocket(Socket s) {

    socket = s;
    //  Prevent pending readers from going to sleep forever if
    //  communications fail:
    try{socket.setSoTimeout(Configuration.smtimeout);}
    catch(SocketException e)
    {
        Log.unexpectedError("Cannot set socket timeout: " + e);
    }

    try {
	  // ISO-8859-1 is used both ways so every byte maps to one char and back unchanged.
	  min = new BufferedReader(
        new InputStreamReader(socket.getInputStream(),"8859_1"));

    } catch( IOException e ) {
      Log.unexpectedError("Cannot derive BufferedReader: "+ e);

      min = null;
      try { socket.close(); } catch( IOException ignore ){ };
      socket = null;
    }

    try {
    if (socket != null) {
        mout = new BufferedWriter(
           new OutputStreamWriter(socket.getOutputStream(),"8859_1"));
    }
    } catch( IOException e ) {
      Log.unexpectedError(
            "Cannot derive BufferedOutputStream: "+ e );

      min = null;
      try { socket.close(); } catch( IOException ignore ){ };

    }

    // Create a handler thread.
    Thread sessionMgrThread =
      new Thread(this, "SessionManager" + sessionManagerCount++);
    sessionMgrThread.start();
    Log.debug("SessionManager.setSocket ready: "+s);
    // Wakes getSessionManager, which waits on this object for the connection.
    notifyAll();

  }

    /**
     *  Run a queued terminator job with the terminal locked.
     *  @param arg a JobQueueEntry
     */
    public void taskEvent(Object arg) {

        JobQueueEntry jobEntry = (JobQueueEntry) arg;
        Log.debug("SessionManger.taskEvent:: locking terminal");
        // A job whose record has no terminal is dropped: the method is not invoked and done stays
        // false.
        Terminal terminal = ((AuthRecord) jobEntry.param).getTerminal();
        if (terminal != null) {
            terminal.lock();
            // done is set under the entry's lock after the terminal is unlocked, so a waiter sees
            // result or exception only once the job has finished.
            synchronized (jobEntry) {
                try {
                    jobEntry.result =
                        jobEntry.method.invoke(
                                jobEntry.param, jobEntry.args);
                }
                catch (IllegalAccessException ex)
                    {Log.unexpectedError("Sessionmanager:taskEvent " + jobEntry.method + " " + jobEntry.args + " " + ex);
                     //This will dump errors
                     System.exit(1);
                    }
                catch (InvocationTargetException ex)
                    {Log.unexpectedError(
                        "Sessionmanager:taskEvent: " +
                        jobEntry.method + " " + jobEntry.args + " " + ex);
                        //This will dump errors
                        System.exit(1);}
                catch (NoClassDefFoundError ex)
                    {Log.unexpectedError(
                        "Sessionmanager:taskEvent: " +
                    jobEntry.method + " " + jobEntry.args + " " + ex);
                        //This will dump errors
                        System.exit(1);}
                catch(Exception ex) {
                    jobEntry.exception = ex;
                    // Asynchronous jobs have no caller to collect the exception, so it is logged
                    // as well.
                    if (!jobEntry.sync)  Log.unexpectedError(
                        "Sessionmanager:taskEvent: " +
                    ex);
                } finally {
                    Log.debug("SessionManger.taskEvent:: releasing terminal");
                    terminal.unlock();
                }
                jobEntry.done = true;
            }
        }
    }

    /**
     *  Submit a terminate job for the record to the terminator queue.
     * @param record
     * @param maxTime
     * @param rude
     */
    private static void terminate(AuthRecord record, int maxTime, boolean rude) {
        try {
            // A throwaway manager with no id serves only as the queue's TaskListener; taskEvent
            // uses none of its connection state.
            jobQueue.submit(new SessionManager(null), record,
                terminateMethod,
                new Object[] { new Integer(maxTime), new Boolean(rude) },
                false);
        } catch (Exception ex) {
            Log.unexpectedError(
                "SessionManager.terminate: " + ex);
            return;
        }

    }

  //  Use this to log Status for auditing / debugging
  public String toString()
  {
    return super.toString() + " { fifo=" + fifo + "}";
  }


} //SessionManager
