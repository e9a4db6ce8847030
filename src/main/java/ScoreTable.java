/*
 * Keeps a grid of rows independent ranked lists, each of columns name/score entries, and persists
 * it as record 1 of a MIDP record store. The constructor opens the store and reads the stored
 * table if its header matches the requested shape and direction. Otherwise it deletes the store
 * and writes a table filled with the default name and score, so once the constructor returns
 * normally record 1 exists. insert changes only memory, so save must follow to persist it, and
 * both the constructor and save use serialize for the byte layout. When ascending is true larger
 * scores rank first in a row; when false smaller ones do.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class ScoreTable {
    /**
     * Number of independent lists, each ranked on its own.
     */
    private int rows;
    /**
     * Entries per list; the last column holds the lowest-ranked entry.
     */
    private int columns;
    /**
     * Ranking direction; it is also stored in the record header, so changing it discards a saved
     * table on the next load.
     */
    private boolean ascending;
    private String[][] names;
    private int[][] scores;
    private String storeName;

    public ScoreTable(String storeName, String defaultName, int defaultScore,
                      int rows, int columns, boolean ascending) throws Exception {
        this.storeName = storeName;
        this.rows = rows;
        this.columns = columns;
        this.ascending = ascending;
        RecordStore store = null;
        DataInputStream in = null;
        boolean initTable = false;
        try {
            // If the store cannot be opened it is deleted and recreated empty, and initTable
            // forces the defaults to be written below.
            store = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            // something is wrong; blow away the existing record
            RecordStore.deleteRecordStore(storeName);
            store = RecordStore.openRecordStore(storeName, true);
            initTable = true;
        }
        if (store.getNumRecords() != 0) {
            // The table always lives in record 1, the ID RMS gives the first record added to a new
            // store.
            byte[] rmsImage = store.getRecord(1);
            try {
                in = new DataInputStream(new ByteArrayInputStream(rmsImage));
                // Header layout is rows byte, columns byte, ascending boolean; rows and columns
                // must fit a signed byte (0 to 127) or the read-back value never matches and the
                // table resets on every load.
                byte sRows = in.readByte();
                byte sCols = in.readByte();
                boolean sAscend = in.readBoolean();
                if (sRows != rows || sCols != columns || ascending != sAscend) {
                    in.close();
                    in = null;
                    // The store is closed before deleting it, since RMS refuses to delete a store
                    // that is still open.
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore(storeName);
                    store = RecordStore.openRecordStore(storeName, true);
                    initTable = true;
                } else {
                    // Entries are read row by row, name then score, in the same order serialize
                    // writes them.
                    names = new String[rows][];
                    scores = new int[rows][];
                    for (int i = 0; i < rows; i++) {
                        names[i] = new String[columns];
                        scores[i] = new int[columns];
                        for (int j = 0; j < columns; j++) {
                            names[i][j] = in.readUTF();
                            scores[i][j] = in.readInt();
                        }
                    }
                    in.close();
                    in = null;
                }
            } catch (Exception e) {
                // something is wrong; blow away the existing record
                store.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                store = RecordStore.openRecordStore(storeName, true);
                initTable = true;
            } finally {
                if (in != null) {
                    in.close();
                }
                in = null;
            }
        }
        // A fresh or just-reset store gets the default table; addRecord on an empty new store
        // yields record ID 1, which save later overwrites.
        if (store.getNumRecords() == 0 || initTable) {
            names = new String[rows][];
            scores = new int[rows][];
            for (int i = 0; i < rows; i++) {
                names[i] = new String[columns];
                scores[i] = new int[columns];
                for (int j = 0; j < columns; j++) {
                    names[i][j] = defaultName;
                    scores[i][j] = defaultScore;
                }
            }
            // need to rebuild the image
            byte[] image = serialize();
            // allocate the record
            store.addRecord(image, 0, image.length);
        }
        store.closeRecordStore();
    }

    /**
     * Relies on record 1 already existing, which the constructor guarantees; setRecord replaces it
     * with the whole current table.
     */
    public void save() throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            byte[] image = serialize();
            // write the serialized table
            store.setRecord(1, image, 0, image.length);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Produces the header followed by rows times columns pairs of a UTF name and a 4-byte int
     * score.
     */
    private byte[] serialize() throws Exception {
        ByteArrayOutputStream bos = null;
        DataOutputStream out = null;
        try {
            bos = new ByteArrayOutputStream();
            out = new DataOutputStream(bos);
            out.writeByte(rows);
            out.writeByte(columns);
            out.writeBoolean(ascending);
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    out.writeUTF(names[i][j]);
                    out.writeInt(scores[i][j]);
                }
            }
            return bos.toByteArray();
        } catch (Exception e) {
            throw e;
        } finally {
            if (bos != null) {
                bos.close();
            }
            out = null;
        }
    }

    public int getColumns() {
        return columns;
    }

    /**
     * Compares only against the last column, the worst entry in the row, and ties do not qualify:
     * with ascending and row [90, 70, 50], 60 qualifies and 50 does not.
     */
    public boolean isQualifying(int row, int score) {
        int itemScore = scores[row][columns - 1];
        if (ascending) {
            return score > itemScore;
        } else {
            return score < itemScore;
        }
    }

    public String getName(int row, int col) {
        return names[row][col];
    }

    public int getScore(int row, int col) {
        return scores[row][col];
    }

    public void insert(int row, String name, int score) {
        // A null or empty name is stored as a single space.
        if (name == null || name.equals("")) {
            name = " ";
        }
        // Example with ascending and row [90, 70, 50], score 80: pos goes 2, 1, 0 and stops
        // because 80 is not above 90, so pos becomes 1.
        int pos = columns - 1;
        // find the insertion point: basically, walk backwards until a score that's
        //  *not* qualifying is found
        if (ascending) {
            // non-qualifying entry would have a higher or equal score
            while (pos >= 0 && score > scores[row][pos]) {
                pos--;
            }
        } else {
            // non-qualifying entry would have a lower or equal score
            while (pos >= 0 && score < scores[row][pos]) {
                pos--;
            }
        }
        // increment the insertion point so that we insert immediately *after*
        //  the first non-qualifying position
        pos++;
        // we've found the insertion point, now shift the later entries to make room
        for (int i = columns - 2; i >= pos; i--) {
            names[row][i + 1] = names[row][i];
            scores[row][i + 1] = scores[row][i];
        }
        // all set; drop the entry into the correct slot
        if (pos < columns) {
            names[row][pos] = name;
            scores[row][pos] = score;
        }
    }

}
