/*
 * Test helper that replaces the "BogorsCastleScores" record store with given rows, or reads back
 * every row, so tests can set what ScoreCanvas loads and check what it saved.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Reads and writes the "BogorsCastleScores" record store that ScoreCanvas keeps. */
class Scores {
    static void store(String... records) throws Exception {
        try {
            // Deleting a store that does not exist throws, and that is ignored, so the new store
            // starts empty either way.
            RecordStore.deleteRecordStore("BogorsCastleScores");
        } catch (RecordStoreException none) {
        }
        RecordStore store = RecordStore.openRecordStore("BogorsCastleScores", true);
        for (String record : records) {
            store.addRecord(record.getBytes(), 0, record.length());
        }
        store.closeRecordStore();
    }

    static List<String> stored() throws Exception {
        RecordStore store = RecordStore.openRecordStore("BogorsCastleScores", false);
        List<String> records = new ArrayList<String>();
        // Record ids are read from 1 to getNumRecords, the ids that records added to a new store
        // receive.
        for (int id = 1; id <= store.getNumRecords(); id++) {
            records.add(new String(store.getRecord(id)));
        }
        store.closeRecordStore();
        return records;
    }
}
