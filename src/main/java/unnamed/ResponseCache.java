package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Bounded in-memory cache. currentBytes is the sum of the stored entries' data lengths.
 */
public class ResponseCache {
    //~ Instance fields ------------------------------------------------------

    ConcurrentHashMap entries;
    long maxTotalBytes;
    long maxEntryBytes;
    long currentBytes;

    final HttpService owner; // the server that owns the cache

    //~ Methods --------------------------------------------------------------

    public ResponseCache(HttpService server) {
        owner = server;
        maxTotalBytes = 2000 * 1024; // contents of the cache
        maxEntryBytes = 300 * 1024; // per-entry max
        currentBytes = 0;
        entries = new ConcurrentHashMap();
    }

    /** Clears all entries from the in-memory cache. */
    public synchronized void clear() {
        entries.clear();
        currentBytes = 0;
    }

    /**
     *  Caches the data under the given key and version, replacing any
     *  previous entry. Nothing is cached when the total or per-entry size
     *  limit is exceeded.
     */
    public synchronized void put(String key, long version, byte[] data) {
        // The total is checked before adding, so it can overshoot by up to one entry. At 1990 KB,
        // a 300 KB entry still goes in.
        if (currentBytes > maxTotalBytes) {
            return;
        }

        // An oversized new value returns before removal, so the old entry remains.
        if ((data.length) > maxEntryBytes) {
            return;
        }

        // Removing first lets insert's putIfAbsent store the new entry and keeps the byte count
        // exact.
        CacheEntry prevEntry = (CacheEntry) entries.remove(key);

        if (prevEntry != null) {
            currentBytes -= prevEntry.data.length;
        }

        CacheEntry entry = (new CacheEntry(this.owner, key, version, data));
        insert(entry);

        currentBytes += data.length;
    }

    /**
     *  Gets the cached object from <code>cache</code>, but only if one exists
     * AND its version matches <code>version</code>. If this criteria are not met,
     * returns null.
     */
    public byte[] get(String key, long version) {
        // Not synchronized; it reads straight from the concurrent map.
        CacheEntry entry = getEntry(key);

        if ((entry == null) || (entry.version != version)) {
            return null;
        }

        return entry.data;
    }

    void insert(CacheEntry entry) {
        this.entries.putIfAbsent(entry.key, entry);
    }

    CacheEntry getEntry(String key) {
        return (CacheEntry) this.entries.get(key);
    }
}
