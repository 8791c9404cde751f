package auth.utauthd;

import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Handles one control connection: reads a request, dispatches it to the
 * auth record and writes the response.
 * <p>
 */
class Control implements Controller {
	private BufferedReader in = null;
	private PrintWriter out = null;

	private AuthRecord ar = null;
	private Terminal terminal = null;
	private String tag;
	private Object waitMonitor = new Object();	
	private boolean notified = false;

	private Control() {
	}

	/**
	 * Exceptions leave the object unusable; callers must not run execute() on a Control whose
	 * constructor threw.
	 */
	public Control(BufferedReader in, BufferedWriter out, AuthRecord ar)
		throws Exception {
		this.in = in;
		this.ar = ar;
		this.out = new PrintWriter(out, true);
		if (this.in == null || this.out == null) {
			Log.unexpectedError("Control():  null in/out");
			throw new IOException("no IO");
		}

		if (this.ar == null) {
			Log.unexpectedError("Control(): null ar");
			throw new Exception("no auth record");
		}

		// lock on the terminal object
		while (true) {
			terminal = this.ar.getTerminal();
			if (terminal == null)
				throw new Exception("no terminal found");
			terminal.lock();
	
			// check if the ar has the same terminal object or not
			if (terminal == this.ar.getTerminal()) {
				break;
			}
	
			// failed to grab the lock.  retry again.
			try {
				// just in case, check if ar is still associated to a terminal
				if (this.ar.getTerminal() == null)
					throw new Exception("no terminal found");
			} finally {
				terminal.unlock();
			}
		}
	
		// now we have the lock on the terminal object
		try {
			// The tag is taken under the terminal lock and identifies this controller in the auth
			// record until destroy() clears it.
			tag = terminal.getUniqueTag();
			this.ar.setController(tag, this);
		} catch (Exception e) {
			Log.unexpectedError
			("Control(): cannot set controller in auth record "+e);
			throw new Exception("cannot set controller");
		} finally {
			terminal.unlock();
		}
	}

	/**
	 * This try/finally statement ensures the tty object is unlock
	 * when exceptions try to put stop middle of the execution.
	 */
	public void execute() {
		// A null line (end of stream or read error) makes processCommand return false, so the
		// connection is torn down at once.
		String line = getCommand();
		Log.debug("Control :: execute command locking");
		// The terminal stays locked while the command runs; a RuntimeException such as a
		// NumberFormatException from catc_uht also ends in destroy().
		terminal.lock();
		boolean imNotDead;
		try {
			imNotDead = processCommand(line);
		} catch (RuntimeException e) {
			Log.unexpectedError("Control: " + e);
			imNotDead = false;
		}
		if (imNotDead) {
			Log.debug("Control :: execute command unlocking and continuing");
			// The lock must be released before waiting so another thread can run response(). The
			// notified flag covers a response that arrives before the wait starts. The wait gives
			// up after 60000 ms.
			terminal.unlock();
			synchronized (waitMonitor) {
				try {
					Log.debug("Control: go into wait");
					if (!notified)
						waitMonitor.wait(60000);
				} catch (InterruptedException e) {
					Log.notice("Interupted in control.execute()" + e);
				}
			}
			if (!notified) {
				if (out != null)
					Log.debug
					("Control.exec() wait timed out. Socket close.");
			} else 
				Log.debug("Control: notified.");
			Log.debug("Control :: locking again for destroy");
			// destroy() runs with the terminal locked on every path, and the finally block
			// releases it.
			terminal.lock();
		}
		try {
			destroy();
		} finally {
			Log.debug("Control :: execute command unlocking and returning");
			terminal.unlock();
		}
	}

	/**
	 * Process one line of command input.
	 * @param line command input line.
	 * @return boolean
	 */
	private boolean
	processCommand(String line) {
		if (line == null)
			return false;

		// Separate the input words.
		StringTokenizer st = new StringTokenizer(line, " ");
		String sword;
		try {
			sword = st.nextToken();
		} catch (Exception e) {
			// An empty or all-space line keeps the connection open and waits for a response.
			return true;
		}

		// The first word should be request, process.
		if (sword.equals("quit")) {
			return false;
		}

		if (!sword.equals("request")) {
			// Return bad command.
			Log.unexpectedError("Control: unknown command: "+sword);
			return false;
		}

		// Get the second command word.
		try {
			sword = st.nextToken();
		} catch (Exception e) {
			Log.unexpectedError("Control: input error: "+e);
			return false;
		}

		// Parse the input lines to get parameters.
		Hashtable params = null;
		try {
		    params = parse(in);
		} catch (Exception e) {
		    Log.debug("Control.processCommand: while reading parameters: "+e);
		    return false;
		}
		if (params == null) {
			Log.unexpectedError("Control: invalid parameters");
			return false;
		}

			// add the tag name parameter
		params.put("tag", tag);

		// Found command one by one.  Using the corresponding method to
		// process.
		boolean result = false;
		if (sword.equals("load"))
			result = load(params);
		else if (sword.equals("catc_uht"))
			result = catc_uht(params);
		else if (sword.equals("dispsha1"))
			result = dispsha1(params);
		else if (sword.equals("annotate"))
			result = annotate(params);
		else if (sword.equals("redirect"))
			result = redirect(params);
		else if (sword.equals("disconnect"))
			result = doDisconnect(params);
		else if (sword.equals("altdisp"))
			result = altdisp(params);
		else if (sword.equals("authenticated"))
			result = authenticated(params);
		else if (sword.equals("properties"))
			result = properties(params);
		else {
			Log.unexpectedError("Control: unknown command: "+sword);
			return false;
		}

		// Only handlers returning true print "ok" and wait for response(); returning false closes
		// the connection, even after a request was sent on.
		if (result) {
			if (out != null)
				out.println("ok");
			return true;
		}
		return false;

	}
	
	private boolean altdisp(Hashtable params) {
		params.put("command", "altdisp");
		ar.send("controlInf", params);
		return true;
	}
	
	private boolean annotate(Hashtable params) {
		boolean errors = false;
		// All keys are checked before any is applied, so one bad key stores nothing. An x_idle key
		// must be "true" or "false" and is accepted even when annotations are disabled.
		Enumeration e = params.keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			String value = (String)params.get(key);
			String newKey = key.startsWith("x_") ? key : "x_" + key;
			if (newKey.equals("x_idle")) {
				if (!value.equals("true") && !value.equals("false")) {
					Log.unexpectedError("Control.annotate: bad value: "+
							key+"="+value);
					errors = true;
				}
				continue;
			}
			if (!Configuration.allowAnnotations) {
				Log.unexpectedError("Control.annotate: bad key: "+key);
				errors = true;
			}			
		}
		
		if (errors == false) {
			e = params.keys();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				String value = (String)params.get(key);
				String newKey = key.startsWith("x_") ? key : "x_" + key;
				ar.annotate(newKey, value);
			}
		}
		return false;
	}
	
	private boolean authenticated(Hashtable params) {
		String cookie = (String)params.get("cookie");
		// The request is refused unless its cookie matches the record's.
		if (cookie == null || !ar.compareCookie(cookie)) {
			return false;
		}
		
		Hashtable storedParams = terminal.getStoredParams();
		// Hashtable rejects null values, so a missing id, type or auth ends the callback here.
		// Keys put before the failure stay in the stored table.
		try {
			storedParams.put("id", params.get("id"));
			storedParams.put("type", params.get("type"));
			storedParams.put("auth", params.get("auth"));
		} catch (NullPointerException e) {
			Log.unexpectedError("Expected values not received after" +
					"  authentication.  Rejecting this callback..");
			return false;
		}
		if(params.get("username") != null)
			storedParams.put("username", params.get("username"));
		else
			storedParams.put("username", "");
		
		if(params.get("quicklogin") != null)
			storedParams.put("quicklogin", params.get("quicklogin"));
		else
			storedParams.put("quicklogin", "true");
		
		storedParams.put("currentMod", new Integer(ar.getCurrentMod()));
		// The terminal is disabled with an action pending, and the collected values are handed
		// back to it.
		terminal.disable();
		terminal.setActionPending(true);
		terminal.setStoredParams(storedParams);
		
		return false;
	}
	
	private boolean properties(Hashtable params) {
		Hashtable storedParams = terminal.getStoredParams();
		Hashtable response = new Hashtable();
		
		Object auth = storedParams.get("auth");
		if(auth != null) {
			response.put("auth", auth);
			response.put("username", storedParams.get("username"));
			response.put("quicklogin", storedParams.get("quicklogin"));
		}
		else {
			// When no authentication has been stored, only auth=false is reported.
			response.put("auth", "false");
		}
		
		response(response);
		return false;
	}
	
	/**
	 * Extract load commad parameters and set up corresponding send messages.
	 * @param params parameters hashtable.
	 * @return boolean
	 */
	private boolean
	load(Hashtable params) {
		int nparams = 0;

		if (Configuration.allowFWLoad == false) {
	       	String m = "utload command is disabled";
	            Log.unexpectedError("Control.load: " + m);
	            if (out != null)
			out.println("error: " + m);
	            return false;
		}

		// Check tag parameter.
		String sparam = (String)params.get("tag");
		if (sparam == null) {
			Log.unexpectedError("Control.load: invalid tag param");
			return false;
		}
		nparams++;

		// Check flash type.
		sparam = (String)params.get("flash");
		if (sparam != null) {
			nparams++;
			if (!sparam.equals("true") && !sparam.equals("false")) {
				Log.unexpectedError("Control.load: invalid flash param");
				return false;
			}
		}

		// Get file name and verify it.
		String fileName = (String)params.get("file");
		if (fileName == null) {
			Log.unexpectedError("Control.load: invalid file param");
			return false;
		}
		nparams++;

		//since the file has to be accessed by tftp daemon, let's check it here
		String baseDirName = File.separator + "tftpboot";
		String fullFileName =  baseDirName + File.separator + 
									fileName;
		File f = new File(fullFileName);
		if (f.canRead() == false || f.isFile() == false ||
				!isInsideDir(new File(baseDirName), f)) {
			Log.unexpectedError("Control.load: invalid file param:" + fileName);
			if (out != null)
				out.println("error:invalid file param " + fileName);
			return false;
		}

		// Only tag, file and an optional flash are allowed. For example, tag, file and flash give
		// 3, and any extra key makes the size 4 and rejects the request.
		if (params.size() != nparams) {
			Log.unexpectedError("Control.load: extraneous parameters: "+
					params);
			return false;
		}

		// set command name
		params.put("command", "load");

		// Send out messages.
		ar.send("controlInf", params);

		return false;
	}

	/**
	 * Check that a file lies below the given directory.
	 * @param dir base directory.
	 * @param f file to check.
	 * @return true if f resolves to a path inside dir.
	 */
	private static boolean isInsideDir(File dir, File f) {
		try {
			String base = dir.getCanonicalPath();
			String path = f.getCanonicalPath();
			// The trailing separator stops a sibling such as /tftpbootx from matching /tftpboot by
			// prefix. The directory itself never matches.
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return path.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Extract catc_uht commad parameters and set up corresponding
	 * send messages.
	 * @param params parameters hashtable.
	 * @return boolean
	 */
	private boolean catc_uht(Hashtable params) {
		int nparams = 0;

		// Test field.
		String sparam = (String)params.get("test");
		// A missing or non-numeric value throws NumberFormatException and is not caught here.
		// Allowed ranges are test 0 or 1, channel 0 to 4 and amp 0 to 8.
		int test = Integer.parseInt(sparam);
		if (test != 0 && test != 1) {
			Log.unexpectedError("Control.catc_uht: "+
					"invalid test param");
			return false;
		}
		nparams++;

		// Channel field.
		sparam = (String)params.get("channel");
		int channel = Integer.parseInt(sparam);
		if (channel < 0 || channel > 4) {
			Log.unexpectedError("Control.catc_uht: "+
					"invalid channel param");
			return false;
		}
		nparams++;

		// Amp field.
		sparam = (String)params.get("amp");
		int amp = Integer.parseInt(sparam);
		if (amp < 0 || amp > 8) {
			Log.unexpectedError("Control.catc_uht: "+
					"invalid amp param");
			return false;
		}
		nparams++;

		// tag parameter
		sparam = (String)params.get("tag");
		if (sparam == null) {
			Log.unexpectedError("Control.catc_uht: "+
					"invalid tag param");
			return false;
		}
		nparams++;

		// Validate input params.
		if (params.size() != nparams) {
			Log.unexpectedError("Control.catc_uht: extraneous parameters: "+
					params);
			return false;
		}

		// set command name
		params.put("command", "catc_uht");

		// Send out messages.
		ar.send("controlInf", params);
		return true;
	}

	/**
	 * Extract dispsha1 commad parameters and set up corresponding send
	 * messages.
	 * @param params parameters hashtable.
	 * @return boolean
	 */
	private boolean dispsha1(Hashtable params) {
		params.put("command", "dispsha1");
		ar.send("controlInf", params);
		return true;
	}

	/**
	 * Disconnect the auth record with "doDisconnect" as the reason.
	 */
	private boolean doDisconnect(Hashtable params) {
		boolean tokenRestart = true;
		String val = (String) params.get("tokenRestart");
		// Any value other than exactly "false", including a missing one, keeps tokenRestart true.
		if (val != null && val.equals("false")) {
			tokenRestart = false;
		}
		ar.disconnect("doDisconnect", tokenRestart);
		
		// quit from this connection
		return false;

	}

	/**
	 * Detach from the auth record and close the streams.
	 */
	public void destroy() {
		Log.debug("Control:: in destroy");
		// remove the controller from the AuthRecord.
		if (ar != null) {
			try {
				// Detaching may fail; destroy still goes on to close both streams. Nulling the
				// fields makes a second call do nothing.
				ar.setController(tag, null);
			} catch (Exception e) {
			}
			ar = null;
		}

		// close buffered reader
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			in = null;
		}

		// close buffered writer
		if (out != null) {
			try {
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			out = null;
		}
	}

	/**
	 * Getting the command string from the inputstream.
	 * @return command string.
	 */
	private String
	getCommand() {
		// Receive the command.
		String line = null;
		try {
			line = Control.recv(in);
		} catch (Exception e) {
			Log.unexpectedError("Control: recv "+e);
			return null;
		}
		Log.debug("Control.getCommand: line = "+line);

		return line;
	}

	/**
	 * Static method: recv a string from a BufferedReader.
	 * @param in input stream.
	 * @return received string.
	 */
	private static String recv(BufferedReader in) throws IOException {
		return in.readLine();
	}

	/**
	 * Parse command parameters.
	 * @param in input stream.
	 * @return parsed parameters.
	 */
	private Hashtable
	parse(BufferedReader in) throws IOException {
		Hashtable params = new Hashtable(3);

		for (;;) {
			String s = Control.recv(in);

			if (s == null)
				break;

			if (s.equals("end"))
				break;

			int idx = s.indexOf('=');
			// idx > 0 requires a non-empty key. A line with no '=' or starting with '=' discards
			// all parameters. A repeated key keeps the last value. End of stream before "end"
			// returns what was read so far.
			if (idx > 0) {
				String key = s.substring(0, idx);
				String value = s.substring(idx+1);
				params.put(key, value);

				// keep the authentication cookie out of the log
				Log.debug("Control.parse: "+key+"="+
						(key.equals("cookie") ? "****" : value));
			} else {
				params = null;
				Log.unexpectedError("Control.parse: invalid parameter");
				break;
			}
		}

		return params;
	}
	
	private boolean redirect(Hashtable params) {
		String ipa;
		String tok;

		ipa = (String)params.get("authipa");
		tok = (String)params.get("authtoken");

		Log.notice("redirect: "+params);

		if (ipa == null && tok == null) {
			Log.unexpectedError("Control.redirect: "+
					"missing authipa and token params");
			return false;
		}

		// use the ar command encryption token as default
		if (ipa == null) {
			ipa = "";
			if (tok.length() == 0) {
				tok = ar.tokenName;
				Log.notice("redirect: ar token = "+tok);
			}
		}
		if (tok == null) {
			tok = "";
		}

		// attempt to figure out the encryption domain
		String server = GroupManager.whichServer(tok, 
				ar.insertToken, ar.getIPAddress(), ipa);
		// if the server cannot be found just bail out on the connection
		if (server.length() == 0) {
			return false;
		}
		params.put("authipa", server);

		// use local port if missing
		String port = (String)params.get("authport");
		if (port == null) {
			// A missing authport defaults to this daemon's configured port.
			params.put("authport", new Integer(Configuration.port).toString());
		}

		ar.redirect(params);
		
		return false;
	}

	/**
	 * Send response back to controller management thread
	 * @param info the hashtable for response information
	 */
	public void response(Hashtable info) {
		Log.debug("Control:: writting out response");
	
		if (out != null) {
			out.println("begin response");
			if (info != null) {
				Enumeration e = info.keys();
				while(e.hasMoreElements()) {
					String key = (String)e.nextElement();
					String value = (String)info.get(key);
					if (value == null) {
						// A null value is written as a pair of quote characters rather than left
						// empty.
						value = "\"\"";
					}
					out.println(key + "=" + value);
				}
			}
			out.println("end");
		} else {
			Log.unexpectedError("Control.response: out=null");
			Log.notice("discarding response: "+info);
		}

		// notify the main thread to close socket
		synchronized (waitMonitor) {
			// The flag is set after the response is written, so execute() wakes or skips its wait
			// only once the output is complete.
			notified = true;
			waitMonitor.notifyAll();
		}
	}
}
