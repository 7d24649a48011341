/*
 * Renders one menu entry: a bookmarkable link to PreviewPage for the given logger key and pattern.
 * The link's label is the pattern's description and it also shows the raw pattern.
 */
package com.myapp.logpreview.web.menubar;

import com.myapp.logpreview.web.PreviewPage;
import com.myapp.web.logpreview.model.PreviewerDescription;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

public class MenuItemPanel extends Panel {

    public MenuItemPanel(String id, String pattern, String loggerKey, PreviewerDescription d) {
        super(id);
        Link<?> link = new BookmarkablePageLink<>("link", PreviewPage.class, MenuBarPanel.params(loggerKey, pattern));
        link.add(new Label("label", d.getPatternDescription(pattern)));
        link.add(new Label("pattern", Model.of(pattern)));
        add(link);
        // Drops the panel's own tag, so only the link markup appears in the output.
        setRenderBodyOnly(true);
    }
}
