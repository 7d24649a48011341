package com.myapp.web.logpreview.model;

import java.io.Serializable;

/**
 * A pattern rendered by a logging library, as the renderer service returns it.
 */
public class Preview implements Serializable {
    private String preview;

    /** @return the rendered text */
    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }
}
