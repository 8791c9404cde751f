package auth.utauthd;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.util.Enumeration;

/**
 * The server group, which is this server alone.
 */
class GroupManager {

    private static String address() {
        try {
            // The local host's address, or the text "localhost" when it cannot be found.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            return "localhost";
        }
    }

    /*
     * This server and its number of records.
     */
    static void status(OutputStream ostream) throws IOException {
        BufferedWriter out =
            new BufferedWriter(new OutputStreamWriter(ostream, "8859_1"));

        // desktops counts the records in AuthRecord.records.
        out.write("begin\nserver=" + address() +
                  "\ndesktops=" + AuthRecord.numberOfConnections() + "\nend\n");
        out.flush();
    }

    /*
     * The records whose token is token and whose session id holds
     * sidPart, each when given.
     */
    static void tokenStatus(OutputStream ostream, String token, String sidPart)
        throws IOException {
        BufferedWriter out =
            new BufferedWriter(new OutputStreamWriter(ostream, "8859_1"));

        for (Enumeration e = AuthRecord.records.elements();
             e.hasMoreElements();) {
            AuthRecord ar = (AuthRecord) e.nextElement();
            // A null token or sidPart sets no filter on that field; sidPart matches anywhere, e.g.
            // "ab" matches "xxabyy".
            if ((token == null || token.equals(ar.tokenName)) &&
                (sidPart == null || ar.sid.getId().indexOf(sidPart) >= 0))
                ar.status(out);
        }
        out.flush();
    }

    /*
     * The server to redirect to: ipa when given, else this server when
     * one of its records holds tok, else none ("").
     */
    static String whichServer(String tok, String insertToken, String ip,
                              String ipa) {
        // ipa must not be null; an empty ipa means none was given.
        if (ipa.length() > 0)
            return ipa;
        for (Enumeration e = AuthRecord.records.elements();
             e.hasMoreElements();) {
            // Compared against the token in force, not the token presented.
            if (tok.equals(((AuthRecord) e.nextElement()).tokenName))
                return address();
        }
        return "";
    }

    /*
     * No other server holds the primary.
     */
    static String findPrimary(String primary, String ip) {
        // Always null, as this server is the only one in the group.
        return null;
    }
}
