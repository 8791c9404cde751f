/*
 * Runs the daemon, the two `stubs.Daemons` processes and `stubs.DesktopUnit` terminals as separate
 * JVMs, and checks them through their printed lines and the daemon's call-back port. Each test
 * gets free ports from ports(), starts the session and device processes with stub, writes a
 * settings file and starts the daemon with daemon, then starts terminals and awaits what they
 * print. Proc gathers a process's output on its own thread, and await moves a per-process cursor
 * past each match, so later awaits see only newer lines. cb opens one connection per request and
 * reads until the daemon closes it; stop kills every process ever started.
 */
package auth.utauthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs, run as a user runs them: the daemon started by its main,
 * the stand-ins of stubs/ as processes, and the call-back port.
 */
public class UtauthdTest {
    /**
     * The java launcher of the JVM running the tests, so each child process runs on the same Java.
     */
    static final String JAVA = System.getProperty("java.home") + "/bin/java";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Free ports from ports(): the daemon's terminal port, its call-back port, the session
     * process's port and the device process's port, passed to the daemon as settings and to the
     * stubs as arguments.
     */
    int port, cbport, sport, dport;
    /**
     * Each Proc adds itself here in its constructor, so stop also kills processes a test has
     * replaced, such as an earlier session.
     */
    Vector<Proc> procs = new Vector<>();
    Proc session, devices, daemon;

    /** A started process and the lines it printed; await reads them in order. */
    class Proc {
        Process p;
        Vector<String> lines = new Vector<>();
        /**
         * Index of the next line await will look at; lines before it were matched or passed over
         * and are not searched again.
         */
        int cursor = 0;

        Proc(String classpath, String... args) throws IOException {
            Vector<String> cmd = new Vector<>(java.util.List.of(JAVA, "-cp", classpath));
            cmd.addAll(java.util.List.of(args));
            // Standard error is merged into the output, so exception text also lands in lines
            // where await and count can see it.
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            procs.add(this);
            // Reads output until end of stream; an IOException just ends the thread and keeps the
            // lines already read.
            new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    for (String l; (l = r.readLine()) != null;) {
                        // Holding the lines lock here pairs with await's wait, so notifyAll wakes
                        // an await that is blocked for a new line.
                        synchronized (lines) {
                            lines.add(l);
                            lines.notifyAll();
                        }
                    }
                } catch (IOException e) {
                }
            }).start();
        }

        /**
         * Returns the first line at or after cursor containing part and sets cursor just past it;
         * for lines "listening on 5" and "attached to x" with cursor 0, await("attached") returns
         * the second and leaves cursor at 2. The 20 second limit counts from the call, not from
         * each wait.
         */
        String await(String part) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            synchronized (lines) {
                for (;;) {
                    for (; cursor < lines.size(); cursor++)
                        if (lines.get(cursor).contains(part))
                            return lines.get(cursor++);
                    long left = end - System.currentTimeMillis();
                    // fail throws, so wait is never called with zero or a negative time; wait(0)
                    // would block with no limit.
                    if (left <= 0)
                        fail("no line with \"" + part + "\" in " + lines);
                    // Waiting releases the lock so the reader thread can add lines; after a notify
                    // or timeout the loop rescans from cursor.
                    lines.wait(left);
                }
            }
        }

        /**
         * Counts matches in all lines received so far, ignoring cursor and without waiting, so a
         * zero only means nothing has arrived yet.
         */
        int count(String part) {
            return (int) lines.stream().filter(l -> l.contains(part)).count();
        }

        /**
         * Writes one line to the process's standard input; the flush sends it at once, which the
         * session process needs to pass the line to the daemon.
         */
        void type(String line) throws IOException {
            p.getOutputStream().write((line + "\n").getBytes());
            p.getOutputStream().flush();
        }
    }

    @Before
    public void ports() throws IOException {
        // All four sockets stay open until every port is chosen, so the four ports differ; port 0
        // lets the system pick a free one, and closing them frees the ports for the child
        // processes.
        ServerSocket s[] = new ServerSocket[4];
        for (int i = 0; i < 4; i++)
            s[i] = new ServerSocket(0);
        port = s[0].getLocalPort();
        cbport = s[1].getLocalPort();
        sport = s[2].getLocalPort();
        dport = s[3].getLocalPort();
        for (int i = 0; i < 4; i++)
            s[i].close();
    }

    @After
    public void stop() {
        // Runs after every test whatever its outcome.
        for (Proc p : procs)
            p.p.destroyForcibly();
    }

    /**
     * Starts `stubs.Daemons` in the given mode with the call-back address and the token folder
     * under the temporary root, and returns only after it prints "listening", which it does once
     * its server socket is open.
     */
    Proc stub(String mode, int stubPort) throws Exception {
        Proc p = new Proc("target/test-classes", "stubs.Daemons", mode, "" + stubPort,
                          "localhost:" + cbport, tmp.getRoot() + "/tokens");
        p.await("listening");
        return p;
    }

    /** The shipped settings with this test's ports and folders, then settings. */
    Proc daemon(String settings) throws Exception {
        // The file holds the shipped etc/utauthd.properties text, then this test's ports and token
        // folder, then the test's own settings, which start on a fresh line because the folder
        // line ends in a newline.
        Path f = tmp.getRoot().toPath().resolve("utauthd.properties");
        Files.writeString(f, Files.readString(Path.of("etc/utauthd.properties")) +
                          "\nport=" + port + "\ncbport=" + cbport + "\nsessionPort=" + sport +
                          "\ndevicePort=" + dport + "\ntokenDir=" + tmp.getRoot() + "/tokens\n" + settings);
        // Does not wait for startup; callers await "utauthd: started" themselves when they need
        // it.
        return daemon = new Proc("target/classes", "auth.utauthd.utauthd", f.toString());
    }

    /**
     * Both stubs are listening before the daemon starts, so the daemon can reach them at once.
     */
    void world(String settings) throws Exception {
        session = stub("session", sport);
        devices = stub("devices", dport);
        daemon(settings).await("utauthd: started");
    }

    Proc terminal(String id, String token) throws IOException {
        // Starts a terminal without waiting; sid waits for the session it is given.
        return new Proc("target/test-classes", "stubs.DesktopUnit", "localhost:" + port, id, token);
    }

    String sid(Proc terminal) throws InterruptedException {
        // Everything after "connInf sessionId=" on the first such line, which is just the id when
        // sessionId is the last parameter printed.
        return terminal.await("connInf sessionId=").substring("connInf sessionId=".length());
    }

    String cb(String text) throws IOException {
        return cb("localhost", text);
    }

    String cb(String host, String text) throws IOException {
        // A fresh connection per request; readAllBytes returns when the daemon closes it, so an
        // empty string means it closed without a reply, and the 30 second timeout bounds each
        // read.
        try (Socket s = new Socket(host, cbport)) {
            s.setSoTimeout(30000);
            // ISO-8859-1 both ways, the same encoding the stubs use.
            s.getOutputStream().write(text.getBytes("8859_1"));
            return new String(s.getInputStream().readAllBytes(), "8859_1");
        }
    }

    /**
     * Sends "control SID", "request NAME", each parameter and "end", one per line; control("ab",
     * "load", "file=x") sends "control ab\nrequest load\nfile=x\nend\n".
     */
    String control(String sid, String request, String... params) throws IOException {
        String text = "control " + sid + "\nrequest " + request + "\n";
        for (String p : params)
            text += p + "\n";
        return cb(text + "end\n");
    }

    /**
     * Counts occurrences of "begin"; the -1 limit keeps trailing empty parts, so "begin a\nbegin
     * b\n" splits into 3 parts and gives 2, and "" gives 0.
     */
    static int blocks(String status) {
        return status.split("begin", -1).length - 1;
    }

    @Test
    public void startAttachesBothDaemonsAndAmstatusCountsDesktops() throws Exception {
        // Seconds since the epoch; the reported starttime must fall between this and the time of
        // the check.
        long before = System.currentTimeMillis() / 1000;
        world("");
        session.await("attached to");
        devices.await("attached to");
        String am = cb("amstatus\n");
        long start = Long.parseLong(am.split("starttime=")[1].split("\n")[0]);
        assertTrue(am, start >= before && start <= System.currentTimeMillis() / 1000);
        assertTrue(am, am.contains("desktops=0"));

        sid(terminal("T1", "tok.one"));
        assertTrue(cb("amstatus\n").contains("desktops=1"));
    }

    @Test
    public void deviceManagerAttachesWhenItsDaemonStartsLater() throws Exception {
        session = stub("session", sport);
        daemon("").await("utauthd: started");
        devices = stub("devices", dport);
        devices.await("attached to");
    }

    @Test
    public void attachWithUnknownCookieIsRefusedAndClosed() throws Exception {
        world("");
        // An empty reply shows the daemon closed the connection without answering the unknown
        // cookie.
        assertEquals("", cb("attach localhost:1 nocookie\n"));
        daemon.await("cookie NOT consumed");
    }

    @Test
    public void callBackServesOtherHostsOnlyTheirAttach() throws Exception {
        // Any non-loopback IPv4 address of this host; with none the test is skipped by Assume.
        String other = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
            .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress())
            .map(InetAddress::getHostAddress).findFirst().orElse(null);
        Assume.assumeNotNull(other);
        world("deviceHost=" + other + "\n");
        devices.await("attached to");
        assertEquals("", cb(other, "amstatus\n"));
        assertTrue(cb("amstatus\n").contains("desktops=0"));
    }

    @Test
    public void waitForDebuggerHoldsTheStartUntilContinue() throws Exception {
        session = stub("session", sport);
        daemon("waitForDebugger=true\n").await("waiting for \"continue\"");
        // Gives the daemon time in which it could have sent a callback; a zero count then shows it
        // held back until "continue".
        Thread.sleep(1000);
        assertEquals(0, session.count("callback"));
        cb("continue\n");
        session.await("callback");
        daemon.await("utauthd: started");
    }

    @Test
    public void sessionDaemonStopRevokesAllAndItsRestartAttachesAgain() throws Exception {
        world("");
        String sid = sid(terminal("T1", "tok.one"));
        // waitFor makes sure the session process is gone before the revoke is awaited on the
        // device process.
        session.p.destroyForcibly().waitFor();
        devices.await("revoke " + sid + " tok.one");

        // A new session process on the same port; its wakeup reaches the running daemon, which
        // then attaches again.
        session = stub("session", sport);
        session.await("attached to");
        sid(terminal("T2", "tok.two"));
        session.await("permit");
    }

    @Test
    public void sessionDaemonDroppingAPendingRequestFreesItsTerminal() throws Exception {
        // A plain socket on the session port lets the test play the session daemon: it reads the
        // daemon's "callback CBPORT COOKIE" line and uses the third word, the cookie, in its own
        // attach.
        ServerSocket fake = new ServerSocket(sport);
        devices = stub("devices", dport);
        daemon("");
        String callback[] = new BufferedReader(new InputStreamReader(
            fake.accept().getInputStream())).readLine().split(" ");
        try (Socket s = new Socket("localhost", cbport)) {
            s.getOutputStream().write(("attach localhost:" + sport + " " + callback[2] + "\n").getBytes());
            daemon.await("utauthd: started");
            Proc t = terminal("T1", "tok.one");
            // The terminal's create arrives on the test's attach channel; closing that channel
            // without a reply must end the terminal's connection.
            assertEquals("create tok.one",
                         new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
            s.close();
            t.await("closed");
        }
    }

    @Test
    public void terminalGetsPermittedSessionAndLeaving() throws Exception {
        world("");
        Proc t = terminal("T1", "tok.one");
        String sid = sid(t);
        session.await("create tok.one");
        // Five words: permit, the session id, and three more; the fifth is used as the cookie in
        // the next test.
        String permit[] = session.await("permit " + sid).split(" ");
        assertEquals(5, permit.length);
        assertEquals("permit " + sid + " tok.one T1", devices.await("permit " + sid));
        assertEquals(1, blocks(cb("status\n")));

        t.p.destroyForcibly();
        session.await("revoke " + sid);
        assertEquals("", cb("status\n"));

        // The same terminal and token get the same session again, and the single create shows the
        // daemon reused it instead of asking for a new one.
        assertEquals(sid, sid(terminal("T1", "tok.one")));
        assertEquals(1, session.count("create tok.one"));
    }

    @Test
    public void authenticatedRestartsTheRecordUnderTypeId() throws Exception {
        world("");
        Proc t = terminal("T1", "tok.one");
        String sid = sid(t);
        String cookie = session.await("permit " + sid).split(" ")[4];
        sid(terminal("T2", "tok.two"));

        // With a wrong cookie the record stays unauthenticated and the terminal gets no second
        // connInf.
        control(sid, "authenticated", "cookie=wrong", "id=u1", "type=user", "auth=true");
        assertTrue(control(sid, "properties").contains("auth=false"));
        assertEquals(1, t.count("connInf"));

        // With the cookie from the permit the terminal gets a second connInf with a new id; sid(t)
        // finds it because the cursor is already past the first.
        control(sid, "authenticated", "cookie=" + cookie, "id=u1", "type=user", "auth=true",
                "username=bob");
        String newSid = sid(t);
        session.await("revoke " + sid);
        session.await("create user.u1");
        String props = control(newSid, "properties");
        assertTrue(props, props.contains("auth=true") && props.contains("username=bob")
                   && props.contains("quicklogin=true"));
        assertTrue(cb("status\n").contains("tokenName=user.u1\ninsertToken=tok.one"));
        assertEquals(2, blocks(cb("status\n")));
        String dstatus = cb("dstatus x\n");
        assertEquals(1, blocks(dstatus));
        assertTrue(dstatus, dstatus.contains("tokenName=tok.two"));
    }

    @Test
    public void terminatedAndEmptyNoticesEndTheirRecords() throws Exception {
        world("");
        Proc t1 = terminal("T1", "tok.one"), t2 = terminal("T2", "tok.two");
        String s1 = sid(t1), s2 = sid(t2);

        // Without a session id the notice is rejected with "bad argument"; the next line adds a
        // time of 5 seconds, which must reach the discInf.
        session.type("terminated");
        daemon.await("bad argument");
        session.type("terminated " + s1 + " 5");
        String disc = t1.await("discInf");
        assertTrue(disc, disc.contains("reason=terminated") && disc.contains("time=5"));
        session.await("revoke " + s1);

        session.type("empty " + s2);
        assertTrue(t2.await("discInf").contains("reason=empty"));
        session.await("destroy " + s2);
        // The empty notice leads to destroy, so the session process deletes tok.two's token file,
        // while tok.one's file stays because that session was only revoked.
        assertFalse(new File(tmp.getRoot(), "tokens/tok/two").exists());
        assertTrue(new File(tmp.getRoot(), "tokens/tok/one").exists());
        assertEquals("", cb("status\n"));
    }

    @Test
    public void settingsSwitchOffTerminationLoadAndAnnotations() throws Exception {
        world("terminateEnable=false\nallowFWLoad=false\nallowAnnotations=false\n");
        Proc t = terminal("T1", "tok.one");
        String sid = sid(t);
        // With terminateEnable off the notice is logged as disabled and the terminal gets no
        // discInf.
        session.type("terminated " + sid);
        daemon.await("cleanup is disabled");
        assertEquals(0, t.count("discInf"));

        assertEquals("error: utload command is disabled\n", control(sid, "load", "file=x"));
        control(sid, "annotate", "foo=bar");
        assertFalse(cb("status\n").contains("x_foo"));
        assertEquals(1, blocks(cb("status\n")));
    }

    @Test
    public void controlRequestsReachTheTerminalAndItsReplyReturns() throws Exception {
        world("");
        Proc t = terminal("T1", "tok.one");
        String sid = sid(t);

        String r = control(sid, "dispsha1");
        assertTrue(r, r.startsWith("ok\nbegin response\n") && r.contains("command=dispsha1"));
        r = control(sid, "altdisp");
        assertTrue(r, r.startsWith("ok\nbegin response\n") && r.contains("command=altdisp"));
        // Only this catc_uht request, with test=1 and a nonzero amp, gets a response; the next two
        // get an empty reply, and three controlInf lines reach the terminal in all.
        r = control(sid, "catc_uht", "test=1", "channel=4", "amp=8");
        assertTrue(r, r.startsWith("ok\nbegin response\n") && r.contains("channel=4"));
        assertEquals("", control(sid, "catc_uht", "test=1", "channel=5", "amp=0"));
        assertEquals("", control(sid, "catc_uht", "channel=1", "amp=1"));
        assertEquals(3, t.count("controlInf"));

        assertEquals("", cb("control " + sid + "\nquit\n"));
        // The over-long id is cut to its first 8 characters in the error reply.
        assertEquals("error: invalid sessionId abcdefgh\n", cb("control abcdefghijk\n"));
        assertEquals("error: malformed session id\n", cb("control ab-cd\n"));
    }

    @Test
    public void annotateAndLoadCheckTheirParameters() throws Exception {
        world("");
        Proc t = terminal("T1", "tok.one");
        String sid = sid(t);

        // An idle value other than true leaves every annotation of the request unset.
        control(sid, "annotate", "foo=bar", "idle=maybe");
        assertFalse(cb("status\n").contains("x_foo"));
        control(sid, "annotate", "foo=bar", "idle=true");
        String status = cb("status\n");
        assertTrue(status, status.contains("x_foo=bar\n") && status.contains("x_idle=true\n"));

        // A path with ".." is refused before anything is sent to the terminal, as the zero
        // controlInf count shows.
        assertEquals("error:invalid file param ../etc/passwd\n",
                     control(sid, "load", "file=../etc/passwd"));
        assertEquals(0, t.count("controlInf"));

        // The load test needs a /tftpboot folder; made records whether the test created it, so
        // only then is it removed, and the test is skipped when the folder is not there.
        File tftp = new File("/tftpboot");
        boolean made = tftp.mkdir();
        Assume.assumeTrue(tftp.isDirectory());
        File f = File.createTempFile("utload", ".bin", tftp);
        try {
            assertEquals("", control(sid, "load", "file=" + f.getName(), "flash=true"));
            String inf = t.await("controlInf");
            assertTrue(inf, inf.contains("command=load") && inf.contains("file=" + f.getName()));
        } finally {
            f.delete();
            if (made)
                tftp.delete();
        }
    }

    @Test
    public void disconnectSendsDiscInfAndEndsTheRecord() throws Exception {
        world("");
        Proc t = terminal("T1", "tok.one");
        String sid = sid(t);
        assertEquals("", control(sid, "disconnect", "tokenRestart=false"));
        String disc = t.await("discInf");
        assertTrue(disc, disc.contains("restart=false") && disc.contains("reason=doDisconnect"));
        t.await("closed");
        session.await("revoke " + sid);
        assertEquals("", cb("status\n"));
    }

    @Test
    public void groupTokenSessionAndUserStatus() throws Exception {
        world("");
        String s1 = sid(terminal("T1", "tok.one")), s2 = sid(terminal("T2", "tok.two"));

        String g = cb("gstatus\n");
        assertTrue(g, g.contains("\nserver=") && g.contains("desktops=2"));
        String ts = cb("tstatus tok.one\n");
        assertEquals(1, blocks(ts));
        assertTrue(ts, ts.contains("sessionId=" + s1));
        assertEquals("", cb("tstatus tok.one " + s2 + "\n"));
        // Looks a session up by characters 2 to 9 of its id.
        ts = cb("sessions " + s2.substring(2, 10) + "\n");
        assertEquals(1, blocks(ts));
        assertTrue(ts, ts.contains("sessionId=" + s2));

        String u = cb("ustatus\n");
        assertEquals(2, blocks(u));
        assertTrue(u, u.contains("state=insert") && u.contains("state=remove"));
    }

    @Test
    public void syncMultiheadSetsPrimariesAndFindPrimaryReportsThem() throws Exception {
        Path admin = tmp.getRoot().toPath().resolve("admin.properties");
        // Generation 2 groups T2 and T1; a sync with that generation answers retry=false and sets
        // T1 as tok.one's primary, while T3, outside the group, has none.
        Files.writeString(admin, "MULTIHEAD.generation=2\nMULTIHEAD.g1=1 T2 T1\n");
        world("adminFile=" + admin + "\n");
        String s1 = sid(terminal("T1", "tok.one")), s3 = sid(terminal("T3", "tok.three"));

        assertEquals("retry=false\n", cb("sync MULTIHEAD 2\n"));
        assertTrue(cb("tstatus tok.one\n").contains("primaryId=T1"));
        assertTrue(cb("tstatus tok.three\n").contains("primaryId=null"));
        assertEquals("localhost\n", cb("findPrimary " + s1 + "\n"));
        assertEquals("error: no primary\n", cb("findPrimary " + s3 + "\n"));
        // A sync with a generation newer than the file's answers retry=true until the file is
        // rewritten with generation 3.
        assertEquals("retry=true\n", cb("sync MULTIHEAD 3\n"));
        assertEquals("error: malformed command. Missing generation number\n",
                     cb("sync MULTIHEAD\n"));

        Files.writeString(admin, "MULTIHEAD.generation=3\nMULTIHEAD.g1=0 T3 T1\n");
        assertEquals("retry=false\n", cb("sync MULTIHEAD 3\n"));
        assertTrue(cb("tstatus tok.one\n").contains("primaryId=T3"));
        assertEquals("localhost\n", cb("findPrimary " + s3 + "\n"));
    }

    @Test
    public void redirectSendsTheTerminalOnward() throws Exception {
        world("");
        Proc t1 = terminal("T1", "tok.one"), t2 = terminal("T2", "tok.two");
        String s1 = sid(t1), s2 = sid(t2);

        // A redirect with only a port, or with a token no terminal holds, sends no redirectInf.
        assertEquals("", control(s1, "redirect", "authport=1"));
        assertEquals("", control(s1, "redirect", "authtoken=tok.none"));
        assertEquals(0, t1.count("redirectInf"));

        // Redirecting to tok.two's token sends the terminal this daemon's own address and terminal
        // port and revokes its session.
        control(s1, "redirect", "authtoken=tok.two");
        String server = cb("gstatus\n").split("server=")[1].split("\n")[0];
        String r = t1.await("redirectInf");
        assertTrue(r, r.contains("authipa=" + server) && r.contains("authport=" + port));
        session.await("revoke " + s1);

        // An explicit address is passed through to the terminal, whose connection then closes.
        control(s2, "redirect", "authipa=auth2.example");
        assertTrue(t2.await("redirectInf").contains("authipa=auth2.example"));
        t2.await("closed");
    }
}
