package com.appsflyer.cache;

/**
 * A request kept for resending: its address, its body, the SDK version that made it, and its key,
 * the time it was cached in milliseconds.
 */
public class RequestCacheData {
    private final String requestURL;
    private final String postData;
    private final String version;
    private String cacheKey;

    public RequestCacheData(String requestURL, String postData, String version) {
        // The default key is the current time in milliseconds, which CacheManager may raise by one
        // on a clash.
        this(requestURL, postData, version, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Used when reading back a cached file, whose name is the key.
     */
    RequestCacheData(String requestURL, String postData, String version, String cacheKey) {
        this.requestURL = requestURL;
        this.postData = postData;
        this.version = version;
        this.cacheKey = cacheKey;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public String getPostData() {
        return postData;
    }

    public String getVersion() {
        return version;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * Package-private, so only the cache package can rename a request.
     */
    void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }
}
