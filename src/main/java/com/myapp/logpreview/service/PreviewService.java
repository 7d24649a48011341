package com.myapp.logpreview.service;

import com.myapp.logpreview.model.AvailableLoggers;
import com.myapp.web.logpreview.model.Preview;
import com.myapp.web.logpreview.model.PreviewerDescription;

import java.net.URI;

import javax.inject.Inject;

import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Service that asks an external 'log pattern renderer' REST service for previews, based
 * on a log implementation and a log pattern.
 * 
 */
public class PreviewService {

    /** The available logger implementations with their renderer base URLs. */
    @Inject
    private AvailableLoggers availableLoggers;

    /**
     * Fetches Preview from the external 'log pattern renderer' service. 
     * 
     * @param logger the implementation
     * @param pattern the pattern
     * @return a preview object 
     */
    public Preview getPreview(String logger, String pattern) {
        String baseUrl = null;
        String url = null;
        try {
            // An unknown logger key throws NullPointerException here. That is wrapped below, with
            // baseUrl and url still null in the message.
            baseUrl = availableLoggers.getAvailableLogger(logger).getBaseUrl();
            URI uri = UriComponentsBuilder.fromUriString(baseUrl).path("/preview")
                    .pathSegment(pattern).build().encode().toUri();
            url = uri.toString();
            return callService(uri, Preview.class);
        } catch (Exception e) {
            throw new RuntimeException("webservice call failed. logger: '" + logger
                    + "', pattern: '" + pattern + "', baseUrl: '" + baseUrl
                    + "', url: '" + url + "'", e);
        }
    }

    /**
     * Fetches PreviewerDescription from the external 'log pattern renderer' service. The description 
     * tells which patterns can be used.
     * 
     * @param logger  the logger key
     * @return the web logging library previewer description
     */
    public PreviewerDescription getPreviewerDescription(String logger) {
        String baseUrl = null;
        String url = null;
        try {
            baseUrl = availableLoggers.getAvailableLogger(logger).getBaseUrl();
            // Plain concatenation: a base URL ending in '/' yields "//description".
            url = baseUrl + "/description";
            return callService(url, PreviewerDescription.class);
        } catch (Exception e) {
            throw new RuntimeException("webservice call failed. logger: '" + logger + "', baseUrl: '" + baseUrl +
                    "', url: '" + url + "'", e);
        }
    }

    private <T> T callService(String url, Class<T> returnType) {
        URI uri = UriComponentsBuilder.fromUriString(url).build().encode()
                .toUri();
        return callService(uri, returnType);
    }

    private <T> T callService(URI uri, Class<T> returnType) {
        // A new RestTemplate is built on every call. getForObject can return null for an empty
        // body, and PatternModel turns that null into an exception.
        return new RestTemplate().getForObject(uri, returnType);
    }

    /** Spring setter 
     * @param availableLoggers the available loggers */
    public void setAvailableLoggers(AvailableLoggers availableLoggers) {
        this.availableLoggers = availableLoggers;
    }
    
    /** Spring getter 
     * @return the available loggers */
    public AvailableLoggers getAvailableLoggers() {
        return this.availableLoggers;
    }
    
    
}
