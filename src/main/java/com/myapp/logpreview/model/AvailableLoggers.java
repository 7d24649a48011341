/*
 * Holds the configured logger implementations, each pairing a key with a renderer base URL.
 * setLoggerUrls builds three views of the same objects in one pass: a key list, a key lookup map
 * and a list of AvailableLogger entries. All getters return null until setLoggerUrls has run.
 */
package com.myapp.logpreview.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvailableLoggers {
    private Map<String, AvailableLogger> byKey;
    private List<AvailableLogger> available;
    private List<String> keys;

    /**
     * Each call replaces all three collections; entries keep the given map's iteration order.
     */
    public void setLoggerUrls(final Map<String, String> loggerUrls) {
        this.available = new ArrayList<AvailableLogger>(loggerUrls.size());
        this.keys = new ArrayList<String>(loggerUrls.size());
        this.byKey = new HashMap<String, AvailableLogger>(loggerUrls.size());
        
        for (Map.Entry<String, String> e : loggerUrls.entrySet()) {
            keys.add(e.getKey());
            AvailableLogger al = new AvailableLogger();
            al.setKey(e.getKey());
            al.setBaseUrl(e.getValue());
            available.add(al);
            byKey.put(e.getKey(), al);
        }
    }

    public List<String> getKeys() {
        // Unlike getAvailableLoggers, this hands out the live list itself.
        return keys;
    }
    
    public AvailableLogger getAvailableLogger(String key) {
        // Returns null for a key that was never configured.
        return this.byKey.get(key);
    }

    public List<AvailableLogger> getAvailableLoggers() {
        return Collections.unmodifiableList(available);
    }
}
