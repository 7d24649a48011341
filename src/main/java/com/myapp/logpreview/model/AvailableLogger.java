package com.myapp.logpreview.model;

import java.io.Serializable;

/**
 * A configured logger implementation: its key and the base URL of its renderer service.
 */
public class AvailableLogger implements Serializable {
    private String key;
    private String baseUrl;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
