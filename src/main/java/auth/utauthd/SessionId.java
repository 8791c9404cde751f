package auth.utauthd;

/**
 * A session daemon's session id: letters and digits.
 */
public class SessionId {
    private String id;

    public SessionId(String id) {
        // Only ASCII letters and digits, at least one, so an id never holds '=' or a line break.
        if (id == null || !id.matches("[A-Za-z0-9]+"))
            throw new IllegalArgumentException("malformed session id");
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /*
     * The part of the id that may be shown to admin tools.
     */
    public String partialId() {
        // e.g. a 20-character id shows its first 8; an id of 8 or fewer shows whole.
        return id.length() > 8 ? id.substring(0, 8) : id;
    }

    public boolean equals(Object o) {
        return o instanceof SessionId && id.equals(((SessionId) o).id);
    }

    public int hashCode() {
        return id.hashCode();
    }
}
