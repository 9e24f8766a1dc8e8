package unnamed;

/** An entry of the response cache.
 *
 */
class CacheEntry {
    //~ Instance fields ------------------------------------------------------

    String key; // cache key
    /**
     * ResponseCache.get requires an exact match, so any other version makes this entry a miss.
     */
    long version; // version the entry was cached for
    byte[] data; // cached bytes

    final HttpService owner; // the server that owns the cache

    //~ Methods --------------------------------------------------------------

    public CacheEntry(HttpService server, String key, long version, byte[] data) {
        owner = server;
        this.key = key;
        this.version = version;
        this.data = data;
    }
}
