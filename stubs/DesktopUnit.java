/*
 * Stand-in for a terminal (a desktop unit).  It connects to utauthd's
 * auth port, presents its terminal id and token in an infoReq, prints
 * each message it is sent on one line, answers each controlInf with a
 * controlRsp that carries the same parameters back, and ends when the
 * connection closes.
 *
 *   java stubs/DesktopUnit.java AUTHD_HOST:PORT TERMINAL_ID TOKEN
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class DesktopUnit {
    public static void main(String[] args) throws Exception {
        String authd[] = args[0].split(":");
        Socket s = new Socket(authd[0], Integer.parseInt(authd[1]));
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "8859_1"));
        PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "8859_1"), true);

        out.print("infoReq\nterminalId=" + args[1] + "\ntoken=" + args[2] + "\nend\n");
        out.flush();
        for (String name; (name = in.readLine()) != null;) {
            String params = "";
            for (String line; (line = in.readLine()) != null && !line.equals("end");)
                params += line + "\n";
            System.out.println(name + " " + params.replace('\n', ' ').trim());
            if (name.equals("controlInf")) {
                out.print("controlRsp\n" + params + "end\n");
                out.flush();
            }
        }
        System.out.println("closed");
    }
}
