package com.myapp.logpreview.model;

import com.myapp.logpreview.service.PreviewService;
import com.myapp.web.logpreview.model.Preview;
import com.myapp.web.logpreview.model.PreviewerDescription;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.wicket.injection.Injector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model, that holds: a given logger implementation, as well as a given pattern.
 * Has a cache for fetched Preview-s and PreviewerDescription, time-based 
 * invalidated: a preview-related data are valid for 'MAX_CACHE_AGE' milliseconds (default is 1 minute),
 * after that it will be re-fetched from the service.
 * 
 * Cache implementation is thread-safe.
 *
 */
public class PatternModel implements Serializable {
    /**
     * 60000 ms is one minute. An entry aged exactly 60000 ms still counts as a hit, since only a
     * greater age triggers a refetch.
     */
    public static final long MAX_CACHE_AGE = 60000;
    private static final Logger SYSTEM_LOG = LoggerFactory.getLogger(PatternModel.class);
    
    @Inject
    private PreviewService service;

    private String logger;
    private String pattern;

    public PatternModel(String impl, String pattern) {
        // Must run first: the service field is filled only by this injection and is used on the
        // next line.
        Injector.get().inject(this);
        List<String> loggerKeys = service.getAvailableLoggers().getKeys();

        if (loggerKeys.contains(impl)) {
            this.logger = impl;
        }
        else {
            // An unknown key falls back to the first configured logger. With no loggers
            // configured, get(0) throws IndexOutOfBoundsException.
            String first = loggerKeys.get(0);
            SYSTEM_LOG.warn("logger '{}' is unknown, switch to default: {}", impl, first);
            this.logger = first;
        }

        this.pattern = pattern;
    }

    public PatternModel() {
        Injector.get().inject(this);
        this.logger = service.getAvailableLoggers().getKeys().get(0);
        // This call goes straight to the service and bypasses the description cache.
        this.pattern = service.getPreviewerDescription(logger).getDefaultPattern();
    }

    /** Fetches the current implementation model from the service.
     * @return exact model object that corresponds to the current implementation */
    public AvailableLogger getCurrentLogger() {
        return service.getAvailableLoggers().getAvailableLogger(this.logger);
    }
    
    /** Checks, whether the current logger is a specific implementation or not.
     * @param al
     * @return whether the current implementation equals to this implementation */
    public boolean isCurrentLogger(AvailableLogger al) {
        // Relies on logger being a configured key. Otherwise getCurrentLogger returns null and
        // this call throws.
        return getCurrentLogger().equals(al);
    }

    public String getLogger() {
        return logger;
    }

    public void setLogger(String logger) {
        this.logger = logger;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getDocumentationHref() {
        return getPreviewerDescription(logger).getDocumentationUrl();
    }

    public Preview getPreview() {
        return getPreview(this.logger, this.pattern);
    }
    
    /**
     * createTime is taken when the item is built, which is after the fetch has returned.
     */
    private static class CachedItem<T> {
        private final long createTime = System.currentTimeMillis();
        private final T item;
        private CachedItem(T item) {
            this.item = item;
        }
        public T getItem() {
            return item;
        }
    }
    /**
     * Static, so both caches are shared by every instance and session and are never serialized
     * with the model. Previews are keyed first by logger, then by pattern.
     */
    private static final Map<String, CachedItem<PreviewerDescription>> cachedDescriptions = new HashMap<String, CachedItem<PreviewerDescription>>();
    private static final Map<String, Map<String, CachedItem<Preview>>> cachedPreviews = new HashMap<String, Map<String, CachedItem<Preview>>>();

    /**
     * Fetches preview for a given logger with a pattern from the service. If an object is already in the cache and
     * not too 'old' (up to {@link #MAX_CACHE_AGE} millis) then the objet is returned from the cache, otherwise it
     * tries to fetch it from the service and caches it for further reuse. Note: the exceptions from the service are
     * not handled here. The caller must handle them properly.
     * 
     * Thread-safe.
     * 
     * @param logger the logger implementation
     * @param pattern the pattern
     * @return the preview 
     */
    public Preview getPreview(String logger, String pattern) {
        // The lock is held across the remote call. A slow fetch for any logger or pattern
        // therefore blocks every other preview lookup.
        synchronized (cachedPreviews) {
            Map<String, CachedItem<Preview>> previews = cachedPreviews.get(logger);
            if (previews == null) { return fetchAndCachePreview(logger, pattern); } else {
                CachedItem<Preview> cached = previews.get(pattern);
                if (cached == null) { return fetchAndCachePreview(logger, pattern); } else {
                    // Example: an entry created at 10000 and read at 75000 has age 65000, which is
                    // over 60000, so it is refetched.
                    long cacheAge = System.currentTimeMillis() - cached.createTime;
                    if (cacheAge > MAX_CACHE_AGE) { return fetchAndCachePreview(logger, pattern); } else {
                        SYSTEM_LOG.debug("cache hit (age=" + cacheAge + "ms): " + cached.getItem());
                        return cached.getItem();
                    }
                }
            }
        }
    }

    /**
     * fetches preview from the service for a given logger with a pattern, and caches it for further reuse. 
     * Note: the exceptions from the service are not handled here. The caller must handle them properly.
     * 
     * @param logger the logger implementation
     * @param pattern the pattern
     * @return the preview 
     */
    private Preview fetchAndCachePreview(String logger, String pattern) {
        // Callers must already hold the cachedPreviews lock. The inner map is created before the
        // fetch, so a failed fetch leaves an empty map behind.
        Map<String, CachedItem<Preview>> map = cachedPreviews.get(logger);
        if (map == null) {
            map = new HashMap<String, CachedItem<Preview>>();
            cachedPreviews.put(logger, map);
        }

        // Service exceptions propagate unchanged, and any expired entry stays in place until the
        // next fetch attempt.
        Preview fetched = service.getPreview(logger, pattern);
        if (fetched != null) {
            SYSTEM_LOG.debug("fetched preview. (logger='" + logger + "', pattern='" + pattern + "') object = " + fetched);
            // Expired entries of this logger are dropped here, so patterns that are not asked for again do not pile up.
            map.values().removeIf(c -> System.currentTimeMillis() - c.createTime > MAX_CACHE_AGE);
            map.put(pattern, new CachedItem<Preview>(fetched));
            return fetched;
        } else {
            // A null result drops the expired entry and then ends in the exception below.
            map.remove(pattern);
        }
        throw new RuntimeException("Could not obtain preview for logger '" + logger + "' and pattern '"
                + pattern + "'");
    }

    /**
     * fetches PreviewerDescriptions for a given logger, if the object is not in the cache or too old (older than
     * {@link #MAX_CACHE_AGE} millis) then it fetches and caches it. IMPORTANT NOTE: do not use it carelessly, since the
     * fetching is done <b>synchronized</b>. Thread-safe.
     * 
     * @param logger the implementation
     * @return the description
     * @throws RuntimeException if the associated model could not be fetched
     */
    public PreviewerDescription getPreviewerDescription(String logger) {
        // This lock is separate from the preview lock, so description fetches do not block preview
        // lookups.
        synchronized (cachedDescriptions) {
            CachedItem<PreviewerDescription> cached = cachedDescriptions.get(logger);
            if (cached == null) { return fetchAndCacheDescription(logger); } else {
                long cacheAge = System.currentTimeMillis() - cached.createTime;
                if (cacheAge > MAX_CACHE_AGE) { return fetchAndCacheDescription(logger); } else {
                    SYSTEM_LOG.debug("cache hit (age=" + cacheAge + "ms): " + cached.getItem());
                    return cached.getItem();
                }
            }
        }
    }

    /**
     * Fetches a PreviewerDescription from the service, caches it, if not null and returns it.
     * 
     * @param logger the implementation
     * @return the description
     * @throws RuntimeException if the associated model could not be fetched
     */
    private PreviewerDescription fetchAndCacheDescription(String logger) {
        // Callers must already hold the cachedDescriptions lock.
        PreviewerDescription descr = service.getPreviewerDescription(logger);
        if (descr != null) {
            SYSTEM_LOG.debug("fetched description. (logger='" + logger + "') object = "
                    + descr);
            cachedDescriptions.put(logger, new CachedItem<PreviewerDescription>(descr));
            return descr;
        } else cachedDescriptions.remove(logger);
        throw new RuntimeException("Could not obtain description for logger '" + logger + "'");
    }
    
    /** {@link PreviewService#getAvailableLoggers()} 
     * @return the available loggers */
    public AvailableLoggers getAvailableLoggers() {
        return service.getAvailableLoggers();
    }
}
