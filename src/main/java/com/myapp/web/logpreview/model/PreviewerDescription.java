package com.myapp.web.logpreview.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Describes a logging library, as the renderer service returns it: its name, default pattern,
 * documentation and example patterns.
 */
public class PreviewerDescription implements Serializable {
    private String name;
    private String defaultPattern;
    private String documentationUrl;
    /** Example patterns, in order, each with its description. */
    private LinkedHashMap<String, String> patterns = new LinkedHashMap<String, String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefaultPattern() {
        return defaultPattern;
    }

    public void setDefaultPattern(String defaultPattern) {
        this.defaultPattern = defaultPattern;
    }

    public String getDocumentationUrl() {
        return documentationUrl;
    }

    public void setDocumentationUrl(String documentationUrl) {
        this.documentationUrl = documentationUrl;
    }

    public LinkedHashMap<String, String> getPatterns() {
        return patterns;
    }

    public void setPatterns(LinkedHashMap<String, String> patterns) {
        this.patterns = patterns;
    }

    /** @return the example patterns, in order */
    @JsonIgnore
    public List<String> getAvailablePatterns() {
        return new ArrayList<String>(patterns.keySet());
    }

    /** @return the description of an example pattern */
    public String getPatternDescription(String pattern) {
        return patterns.get(pattern);
    }
}
