package auth.admin;

/**
 * A group of terminals with its primary terminal.
 */
public class UTDtuGroup {
    private int primaryIdx;
    private String cids[];

    /*
     * words: the primary's index, then the terminal ids.
     */
    UTDtuGroup(String words[]) {
        // An empty value throws ArrayIndexOutOfBoundsException; a lone index gives a group of no
        // terminals.
        primaryIdx = Integer.parseInt(words[0]);
        cids = new String[words.length - 1];
        System.arraycopy(words, 1, cids, 0, cids.length);
    }

    public int getPrimaryIdx() {
        return primaryIdx;
    }

    public String[] getDtuCIDs() {
        return cids;
    }
}
