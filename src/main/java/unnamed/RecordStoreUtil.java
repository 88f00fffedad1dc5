/*
 * Manages record stores as a cache whose names are kept, newest first, in a '*'-separated list
 * stored as record 1 of a separate queue store. reserveSpace recreates a named store empty, may
 * evict the oldest queued stores to make room, and moves the name to the front of the queue.
 * saveRecord then appends records in strict order, and loadRecord reads them back by zero-based
 * offset. saveRecord opens without creating, so it needs a store already made by reserveSpace.
 * Record store errors are caught throughout and become false, null, zero or no action.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreUtil {

    /**
     * Any RecordStoreException is swallowed, so deleting a missing store is silent; the queue
     * entry is removed first, even if the delete then fails.
     */
    public static void deleteStore(String name, boolean removeFromQueue) {
        try {
            if (removeFromQueue) {
                dequeue(name);
            }
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException ignore) {
        }
    }

    /**
     * Counts matches first to size the array exactly. Returns null, not an empty array, when
     * nothing matches or listRecordStores reports no stores.
     */
    public static String[] listStores(String prefix) {
        String[] all = RecordStore.listRecordStores();
        int count = 0;
        int total = all == null ? 0 : all.length;
        for (int i = 0; i < total; i++) {
            if (all[i].startsWith(prefix)) {
                count++;
            }
        }

        String[] matches = null;
        if (count > 0) {
            matches = new String[count];
            int idx = 0;
            for (int i = 0; i < total; i++) {
                if (all[i].startsWith(prefix)) {
                    matches[idx] = all[i];
                    idx++;
                }
            }
        }

        return matches;
    }

    /**
     * Returns 0 for a store that cannot be opened or measured.
     */
    private static int getStoreSize(String name) {
        int size = 0;
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore(name, false);
            size = rms.getSize();
            rms.closeRecordStore();
        } catch (RecordStoreException ignore) {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (RecordStoreException ignore2) {
            }
        }
        return size;
    }

    public static boolean reserveSpace(String name, int bytesNeeded) {
        RecordStore rms = null;
        try {
            // Deleting and dequeuing first makes the store start empty and keeps its own name out
            // of the queue, so evictOldStores cannot choose it.
            deleteStore(name, true);
            rms = RecordStore.openRecordStore(name, true);

            // Only mode 1 checks free space and evicts, and mode 3 returns false; any other mode
            // skips the check and succeeds.
            switch (GameMain.launchMode) {
                case 1:
                    // Eviction runs only when available space is short; if it cannot free enough,
                    // the new store is removed and false is returned.
                    if (rms.getSizeAvailable() < bytesNeeded && !evictOldStores(bytesNeeded)) {
                        try {
                            rms.closeRecordStore();
                            RecordStore.deleteRecordStore(name);
                        } catch (RecordStoreException ignore) {
                        }
                        return false;
                    }
                    break;
                case 3:
                    rms.closeRecordStore();
                    return false;
            }

            enqueue(name);
            rms.closeRecordStore();
            return true;
        } catch (RecordStoreException ignore) {
            return false;
        }
    }

    public static void saveRecord(String name, byte[] payload, int offset) {
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore(name, false);
            // offset must equal the current record count, so records go in as 0, 1, 2 and so on. A
            // store from reserveSpace starts with record ID 1, so offset n becomes record n+1,
            // which loadRecord relies on.
            if (rms.getNumRecords() == offset) {
                rms.addRecord(payload, 0, payload.length);
            } else {
                rms.closeRecordStore();
                GameMain.showErrorDialog("Нарушен порядок сохранения карты");
            }
            rms.closeRecordStore();
        } catch (RecordStoreException ignore) {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                    deleteStore(name, true);
                }
            } catch (RecordStoreException ignore2) {
            }
        }
    }

    public static byte[] loadRecord(String name, int offset) {
        byte[] data = null;
        RecordStore rms = null;
        try {
            // Opening with create set to true means a missing store is created empty and null is
            // returned.
            rms = RecordStore.openRecordStore(name, true);
            int records = rms.getNumRecords();
            // An offset at or past the record count yields null; offset 0 reads record 1.
            if (records > offset) {
                data = rms.getRecord(offset + 1);
                rms.closeRecordStore();
            } else {
                rms.closeRecordStore();
            }
        } catch (RecordStoreException ignore) {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (RecordStoreException ignore2) {
            }
        }
        return data;
    }

    /**
     * enqueue puts new names at the front, so walking from the end visits the oldest stores first
     * and sums their sizes until bytesNeeded is met. For queue "c*b*a" with a at 300 and b at 500
     * bytes and 700 needed, a gives 300 and b gives 800, so index stops at 1 and a and b are
     * deleted while c stays.
     */
    private static boolean evictOldStores(int bytesNeeded) {
        String queue = readQueue();
        if (queue == null) {
            return false;
        }

        String[] names = split(queue, '*');
        if (names == null) {
            // A queue without a delimiter holds a single store name.
            names = new String[] {queue};
        }
        int freed = 0;
        int index = -1;
        boolean reached = false;

        for (int i = names.length - 1; i >= 0; i--) {
            freed += getStoreSize(names[i]);
            index = i;
            if (freed >= bytesNeeded) {
                reached = true;
                break;
            }
        }

        // If the whole queue cannot free enough, nothing is deleted.
        if (reached) {
            for (int i = names.length - 1; i >= index; i--) {
                // deleteStore with true also rewrites the queue for each deleted name.
                deleteStore(names[i], true);
            }
            return true;
        }

        return false;
    }

    /**
     * Returns null when the queue store has no records or cannot be read.
     */
    private static String readQueue() {
        byte[] data = null;
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("feastofwar_cache_queue", true);
            int records = rms.getNumRecords();
            if (records <= 0) {
                rms.closeRecordStore();
                return null;
            }
            data = rms.getRecord(1);
            rms.closeRecordStore();
        } catch (RecordStoreException ignore) {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (RecordStoreException ignore2) {
            }
        }

        if (data == null) {
            return null;
        }
        return new String(data);
    }

    /**
     * Overwrites record 1 when it exists, else adds it, which becomes record 1 in an empty store.
     */
    private static void writeQueue(byte[] data) {
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("feastofwar_cache_queue", true);
            int records = rms.getNumRecords();
            if (records > 0) {
                rms.setRecord(1, data, 0, data.length);
            } else {
                rms.addRecord(data, 0, data.length);
            }
            rms.closeRecordStore();
        } catch (RecordStoreException ignore) {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (RecordStoreException ignore2) {
            }
        }
    }

    private static String enqueue(String name) {
        String queue = readQueue();
        String updated;
        if (queue == null) {
            updated = name;
        } else {
            // Wrapping both sides in '*' matches only whole entries, and the match position in the
            // wrapped string equals the name's start in queue. For "a*b*c" and b, pos is 2, before
            // is "a*" and after is "c", giving "a*c".
            int pos = ("*" + queue + "*").indexOf("*" + name + "*");
            if (name.length() > 0 && pos >= 0) {
                String before = queue.substring(0, pos);
                String after = queue.substring(Math.min(pos + name.length() + 1, queue.length()));
                String merged = new StringBuffer().append(before).append(after).toString();
                String cleaned = merged;
                if (cleaned.endsWith("*")) {
                    cleaned = cleaned.substring(0, cleaned.length() - 1);
                }
                queue = cleaned;
            }
            // The name is placed at the front, so the queue runs from newest to oldest.
            updated = new StringBuffer().append(name).append("*").append(queue).toString();
        }

        writeQueue(updated.getBytes());
        return updated;
    }

    private static void dequeue(String name) {
        String queue = readQueue();
        if (queue == null) {
            return;
        }

        String updated = null;
        // Names are matched as whole '*'-separated entries.
        int pos = ("*" + queue + "*").indexOf("*" + name + "*");
        // An empty name, or one not in the queue, leaves the queue unchanged.
        if (name.length() < 1 || pos < 0) {
            return;
        }

        String before = queue.substring(0, pos);
        String after = queue.substring(Math.min(pos + name.length() + 1, queue.length()));
        String merged = new StringBuffer().append(before).append(after).toString();
        if (merged.endsWith("*")) {
            merged = merged.substring(0, merged.length() - 1);
        }
        updated = merged;

        writeQueue(updated.getBytes());
    }

    /**
     * Returns null when value has no delimiter; otherwise empty pieces are kept, so "a**b" gives
     * a, an empty string and b.
     */
    private static String[] split(String value, char delimiter) {
        int count = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == delimiter) {
                count++;
            }
        }

        if (count < 1) {
            return null;
        }

        String[] parts = new String[count + 1];
        String current = "";
        int idx = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == delimiter) {
                parts[idx] = current;
                idx++;
                current = "";
            } else {
                current = new StringBuffer().append(current).append(value.charAt(i)).toString();
            }
        }

        parts[idx] = current;
        return parts;
    }
}
