package auth.admin;

import auth.sdk.Log;
import auth.utauthd.Configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The admin store: the properties file that Configuration.adminFile
 * names.  "TYPE.generation=N" is the generation of a type's groups,
 * "TYPE.GID=PRIMARYINDEX TERMINALID..." a group and
 * "user.TOKEN=STATUS LASTDESKTOPID CREATETIME LASTTIME" a user.
 */
public class Admin {
    /**
     * Filled once by getAdmin; later edits to the file show only in a new Admin.
     */
    private Properties store = new Properties();

    /**
     * The store as it is now; null when it cannot be read.
     */
    public static Admin getAdmin() {
        Admin admin = new Admin();

        // The stream is closed on leaving the try, whether load succeeds or fails.
        try (FileInputStream in = new FileInputStream(Configuration.adminFile)) {
            admin.store.load(in);
        } catch (IOException e) {
            Log.unexpectedError("Admin: cannot read " +
                                Configuration.adminFile + ": " + e);
            // Callers must handle null; a partly loaded store is never returned.
            return null;
        }
        return admin;
    }

    public boolean isGenerationValid(String type, int generation) {
        // A type without a generation key counts as generation 0, so only generations of 0 or
        // below are valid for it; a non-numeric value throws NumberFormatException.
        String value = store.getProperty(type + ".generation", "0");

        return Integer.parseInt(value.trim()) >= generation;
    }

    /**
     * The type's group gid, or all its groups when gid is null.
     */
    public UTDtuGroup[] getDtuGrpByDtuGID(String gid, String type) {
        Vector groups = new Vector();

        for (Enumeration e = store.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // The generation key shares the TYPE. prefix and is skipped; groups come in the
            // Properties enumeration order, not file order.
            if (key.startsWith(type + ".") &&
                !key.equals(type + ".generation") &&
                (gid == null || key.equals(type + "." + gid)))
                groups.addElement(new UTDtuGroup(words(key)));
        }
        UTDtuGroup result[] = new UTDtuGroup[groups.size()];
        groups.copyInto(result);
        return result;
    }

    public User[] getUstatus() {
        Vector users = new Vector();

        for (Enumeration e = store.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // The user id is the key after "user.", its first 5 characters.
            if (key.startsWith("user."))
                users.addElement(new User(key.substring(5), words(key)));
        }
        User result[] = new User[users.size()];
        users.copyInto(result);
        return result;
    }

    private String[] words(String key) {
        // The value is split on whitespace; an empty value gives an empty array.
        StringTokenizer tk = new StringTokenizer(store.getProperty(key));
        String result[] = new String[tk.countTokens()];

        for (int i = 0; i < result.length; i++)
            result[i] = tk.nextToken();
        return result;
    }
}
