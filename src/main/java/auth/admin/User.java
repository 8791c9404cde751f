package auth.admin;

/**
 * A user of the admin store.
 */
public class User {
    private String id;
    private String words[];

    /*
     * words: status (0 never, 1 inserted, 2 removed), last desktop id,
     * create time, last time.
     */
    User(String id, String words[]) {
        this.id = id;
        // The words are kept as given and parsed only in the getters, so a short value fails only
        // when a missing field is read.
        this.words = words;
    }

    public String getId() {
        return id;
    }

    public int getStatus() {
        return Integer.parseInt(words[0]);
    }

    public String getLastDesktopId() {
        return words[1];
    }

    public String getCreateTime() {
        return words[2];
    }

    public String getLastTime() {
        return words[3];
    }
}
