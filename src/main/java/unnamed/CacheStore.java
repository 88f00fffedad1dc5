package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static helpers for record stores used as a cache.
 * Manages store listing, space-bounded writing and eviction of the
 * oldest stores through a queue of store names.
 */
public final class CacheStore {

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Deletes a record store by name.
     * If eraseFirst is true the name is removed from the queue first.
     */
    public static void deleteStore(String storeName, boolean eraseFirst) {
        try {
            if (eraseFirst) {
                // Removes the name from the queue before the store itself so that eviction never
                // counts a deleted store.
                dequeue(storeName);
            }
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Lists all record stores whose name starts with the given prefix.
     * Returns null if none found.
     */
    public static String[] listStores(String prefix) {
        String[] all = RecordStore.listRecordStores();
        int total = all != null ? all.length : 0;
        int matchCount = 0;
        for (int i = 0; i < total; i++) {
            // Throws NullPointerException on a null prefix; an empty prefix matches every store.
            if (all[i].startsWith(prefix)) {
                matchCount++;
            }
        }
        String[] result = null;
        if (matchCount > 0) {
            result = new String[matchCount];
            int idx = 0;
            for (int i = 0; i < total; i++) {
                if (all[i].startsWith(prefix)) {
                    result[idx++] = all[i];
                }
            }
        }
        return result;
    }

    /**
     * Returns the size in bytes of a record store.
     * Returns 0 if the store can't be opened.
     */
    private static int getStoreSize(String storeName) {
        RecordStore store = null;
        int size = 0;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            // getSize includes the store's own overhead, so the eviction total is an estimate.
            size = store.getSize();
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ex) {
            }
        }
        return size;
    }

    /**
     * Recreates a store and makes sure enough free space is available.
     * If older stores must be evicted, they are removed.
     * Returns true on success.
     */
    public static boolean reserveSpace(String storeName, int needed) {
        RecordStore store = null;
        try {
            // Any earlier content under this name is dropped, so the store always starts empty and
            // records follow from index 0.
            deleteStore(storeName, true);
            store = RecordStore.openRecordStore(storeName, true);
            // The new store is already open, so an eviction list that contains this name would try
            // to delete it while it is open.
            if (store.getSizeAvailable() < needed && !evictEntries(needed)) {
                try {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore(storeName);
                } catch (RecordStoreException e) {
                }
                return false;
            }
            // The new store goes to the head of the queue, making it the last to be evicted.
            enqueue(storeName);
            store.closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * Appends a data blob to the store if it currently holds exactly
     * 'index' records; otherwise reports an ordering error.
     * If writing fails, the store is deleted.
     */
    public static void writeRecord(String storeName, byte[] data, int index) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            // Records must arrive in order: the write only happens when the store already holds
            // exactly index records, so index 0 goes into an empty store.
            if (store.getNumRecords() == index) {
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            } else {
                store.closeRecordStore();
                GameClient.showError("\u041d\u0430\u0440\u0443\u0448\u0435\u043d \u043f\u043e\u0440\u044f\u0434\u043e\u043a \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f \u043a\u0430\u0440\u0442\u044b");
            }
        } catch (RecordStoreException e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                    deleteStore(storeName, true);
                }
            } catch (RecordStoreException ex) {
            }
        }
    }

    /**
     * Reads the record at 0-based index 'index' from the named store.
     * Returns null if the store holds no such record or the read fails.
     */
    public static byte[] readRecord(String storeName, int index) {
        RecordStore store = null;
        byte[] data = null;
        try {
            // Opening with create set means a read of an unknown name leaves behind an empty
            // store.
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > index) {
                // Record IDs start at 1, so the 0-based index is shifted; this assumes no record
                // was ever deleted from the store.
                data = store.getRecord(index + 1);
                store.closeRecordStore();
            } else {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ex) {
            }
        }
        return data;
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    /**
     * Deletes the oldest stores at the end of the queue if together they
     * free at least the target size; deletes nothing otherwise.
     */
    private static boolean evictEntries(int target) {
        String queue = readQueue();
        if (queue == null) {
            return false;
        }
        String[] entries = split(queue, '*');
        if (entries == null) {
            // a queue without a delimiter holds a single store name
            entries = new String[] { queue };
        }
        int freed = 0;
        int start = -1;
        boolean enough = false;
        // Walks from the tail, where the oldest names sit, adding sizes until the target is met;
        // with sizes 5, 3 and 4 from the tail and a target of 7, the last two are freed.
        for (int i = entries.length - 1; i >= 0; i--) {
            int sz = getStoreSize(entries[i]);
            freed += sz;
            start = i;
            if (freed >= target) {
                enough = true;
                break;
            }
        }
        if (enough) {
            // Deletion happens only after the sum is known to reach the target, so a shortfall
            // leaves every store in place.
            for (int i = entries.length - 1; i >= start; i--) {
                deleteStore(entries[i], true);
            }
        }
        return enough;
    }

    /**
     * Reads the queue string from the internal queue store.
     */
    private static String readQueue() {
        RecordStore store = null;
        byte[] data = null;
        try {
            // A single record, ID 1, holds the whole queue as names joined by '*'.
            store = RecordStore.openRecordStore("feastofwar_cache_queue", true);
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
                store.closeRecordStore();
            } else {
                store.closeRecordStore();
                return null;
            }
        } catch (RecordStoreException e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ex) {
            }
        }
        if (data == null) {
            return null;
        }
        // Uses the platform default encoding in both directions, consistent with getBytes in
        // writeQueue.
        return new String(data);
    }

    /**
     * Writes the queue string to the internal queue store.
     */
    private static void writeQueue(byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("feastofwar_cache_queue", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ex) {
            }
        }
    }

    /**
     * Moves or adds an entry to the head of the queue.
     * Returns the updated queue string.
     */
    private static String enqueue(String name) {
        String queue = readQueue();
        String result;
        if (queue == null) {
            result = name;
        } else {
            // findEntry matches only whole entries bounded by '*' or the string ends, so a name
            // that is a prefix of another name never matches part of that entry.
            int pos = findEntry(queue, name);
            if (name.length() > 0 && pos >= 0) {
                String start = queue.substring(0, pos);
                // Cuts the name plus the following '*'; for the last entry, min keeps the cut at
                // the string end, and the trailing '*' left behind is then stripped.
                String end = queue.substring(Math.min(
                        pos + name.length() + 1, queue.length()));
                queue = start + end;
                // Without this strip, removing the last entry would leave a trailing '*' that
                // split would turn into an empty name.
                if (queue.endsWith("*")) {
                    queue = queue.substring(0, queue.length() - 1);
                }
            }
            result = name + "*" + queue;
        }
        writeQueue(result.getBytes());
        return result;
    }

    /**
     * Removes a name from the queue.
     */
    private static void dequeue(String name) {
        String queue = readQueue();
        if (queue == null) {
            return;
        }
        int pos = findEntry(queue, name);
        if (name.length() >= 1 && pos >= 0) {
            String start = queue.substring(0, pos);
            String end = queue.substring(Math.min(
                    pos + name.length() + 1, queue.length()));
            queue = start + end;
            if (queue.endsWith("*")) {
                queue = queue.substring(0, queue.length() - 1);
            }
            writeQueue(queue.getBytes());
        }
    }

    /**
     * Returns the position of name as a whole '*'-delimited entry in queue, or -1.
     */
    private static int findEntry(String queue, String name) {
        return ("*" + queue + "*").indexOf("*" + name + "*");
    }

    /**
     * Splits a string by a delimiter character.
     * Returns null if the delimiter does not occur.
     */
    private static String[] split(String input, char delimiter) {
        int count = 0;
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == delimiter) {
                count++;
            }
        }
        // Returning null instead of a one-element array is why evictEntries wraps a delimiter-free
        // queue itself.
        if (count < 1) {
            return null;
        }
        count++;
        String[] parts = new String[count];
        int partIdx = 0;
        String current = "";
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == delimiter) {
                parts[partIdx++] = current;
                current = "";
            } else {
                current = current + input.charAt(i);
            }
        }
        parts[partIdx] = current;
        return parts;
    }
}
