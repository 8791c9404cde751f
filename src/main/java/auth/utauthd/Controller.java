package auth.utauthd;

import java.util.Hashtable;

/**
 * Takes a terminal's reply to the request that carried its tag.
 */
interface Controller {
    /**
     * info is the whole reply message, its tag included.
     */
    void response(Hashtable info);
}
