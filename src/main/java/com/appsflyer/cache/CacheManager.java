/*
 * Stores requests that failed as files in AFRequestCache, up to MAX_REQUESTS, and gives them back
 * for resending. cacheRequest writes version, address and body on three lines under the cache key;
 * getCachedRequests reads each file back with its name as key; deleteRequest removes one by key
 * once it has been sent. The methods are synchronized on the singleton, so in one process a write
 * and a listing never interleave.
 */
package com.appsflyer.cache;

import android.content.Context;

import com.appsflyer.AFLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps requests that could not be sent, one file each under the app's files dir, named by the
 * request's cache key; a file holds the version, the address and the body, a line each.
 */
public class CacheManager {
    static final String CACHE_DIR = "AFRequestCache";
    static final int MAX_REQUESTS = 40;
    private static final CacheManager instance = new CacheManager();

    public static CacheManager getInstance() {
        return instance;
    }

    private File dir(Context context) {
        return new File(context.getFilesDir(), CACHE_DIR);
    }

    public void init(Context context) {
        File dir = dir(context);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    public synchronized void cacheRequest(RequestCacheData data, Context context) {
        init(context);
        File[] cached = dir(context).listFiles();
        // Once 40 files are held, new requests are dropped and the old ones kept.
        if (cached != null && cached.length >= MAX_REQUESTS) {
            AFLogger.afLog("reached cache limit, not caching request");
            return;
        }
        File file = new File(dir(context), data.getCacheKey());
        // Keys are millisecond times, so two requests in the same millisecond collide; a taken
        // "1000" becomes "1001". The key must parse as a long.
        while (file.exists()) {
            data.setCacheKey(String.valueOf(Long.parseLong(data.getCacheKey()) + 1));
            file = new File(dir(context), data.getCacheKey());
        }
        try {
            Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            // The body must hold no line break, since reading back takes just three lines.
            out.write(data.getVersion() + "\n" + data.getRequestURL() + "\n" + data.getPostData());
            out.close();
        } catch (IOException e) {
            AFLogger.afLogE("Could not cache request", e);
        }
    }

    public synchronized List<RequestCacheData> getCachedRequests(Context context) {
        List<RequestCacheData> requests = new ArrayList<RequestCacheData>();
        File[] files = dir(context).listFiles();
        // listFiles gives null when the folder does not exist, as before any init; the list is
        // then empty.
        if (files == null) {
            return requests;
        }
        for (File file : files) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                String version = in.readLine();
                String url = in.readLine();
                String postData = in.readLine();
                in.close();
                // The file name becomes the key, so deleteRequest finds this file; a file with
                // fewer lines gives null fields.
                requests.add(new RequestCacheData(url, postData, version, file.getName()));
            } catch (IOException e) {
                AFLogger.afLogE("Could not read cached request " + file.getName(), e);
            }
        }
        return requests;
    }

    public synchronized void deleteRequest(String cacheKey, Context context) {
        new File(dir(context), cacheKey).delete();
    }
}
