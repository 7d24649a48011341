/*
 * Builds the menu bar from a PatternModel. It shows the current logger key and links for its
 * example patterns. It then shows one entry per configured logger, with a link that switches to
 * that logger while keeping the current pattern, plus that logger's own example links. The current
 * logger's entry is hidden. Descriptions come through PatternModel's cached
 * getPreviewerDescription, so repeated renders within a minute reuse them. The panel ends with a
 * line saying whether a web session exists.
 */
package com.myapp.logpreview.web.menubar;

import com.myapp.logpreview.model.AvailableLogger;
import com.myapp.logpreview.model.AvailableLoggers;
import com.myapp.logpreview.model.PatternModel;
import com.myapp.logpreview.web.PreviewPage;
import com.myapp.web.logpreview.model.PreviewerDescription;

import org.apache.wicket.Application;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.Request;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * Menubar panel, it has two parts:
 * <ol>
 * <li>It shows the available example patterns, exemplary/default for a logger implementation, <b>and then</b></li>
 * <li>It shows the <b>other</b> available logger implementations (leaving out the current, visible in the first item)
 * with their example patterns.</li>
 * </ol>
 * 
 */
public class MenuBarPanel extends Panel {

    /**
     * Shared by every panel instance. It passes false to getSessionId, so asking for the id never
     * creates a session.
     */
    private static final IModel<String> SESSION_MODEL =
            new AbstractReadOnlyModel<String>() {
                @Override
                public String getObject() {
                    Request request = RequestCycle.get().getRequest();
                    String id =
                            Application.get().getSessionStore()
                                    .getSessionId(request, false);
                    if (id == null) {
                        return "We are stateless, no web session is created yet.";
                    }
                    return "A web session exists for this client. session id: " + id;
                }
            };

    public MenuBarPanel(String id, IModel<PatternModel> model) {
        super(id);

        // Read once here, so later changes to the IModel are not seen by this panel.
        final PatternModel patternModel = model.getObject();

        final String currentLoggerKey = patternModel.getLogger();
        
        add(new Label("currentLogger", Model.of(currentLoggerKey)));
        // If the description cannot be fetched, PatternModel throws a RuntimeException and the
        // panel is not built.
        final PreviewerDescription d = patternModel.getPreviewerDescription(currentLoggerKey);

        add(new ListView<String>("exampleItem", d.getAvailablePatterns()) {
            @Override
            protected void populateItem(ListItem<String> item) {
                String pattern = item.getModelObject();
                item.add(new MenuItemPanel("exampleLink", pattern, currentLoggerKey, d));
            }
        });

        final AvailableLoggers loggers = patternModel.getAvailableLoggers();

        // Iterates every configured logger, including the current one, which is hidden below.
        add(new ListView<AvailableLogger>("otherLoggers", loggers.getAvailableLoggers()) {
            @Override
            protected void populateItem(ListItem<AvailableLogger> item) {
                final AvailableLogger al = item.getModelObject();
                // Shadows the outer description. A description is fetched for each logger, even
                // the one that ends up hidden.
                final PreviewerDescription d = patternModel.getPreviewerDescription(al.getKey());
                item.add(new Label("name", Model.of(d.getName())));
                WebMarkupContainer switchLinkBox = new WebMarkupContainer("switchLinkBox");
                // Carries the current pattern to the other logger. For example, params("x", "%m")
                // gives i=x and p=%m, the two parameters PreviewPage reads.
                Link<?> switchLink = new BookmarkablePageLink<>("switchLink", PreviewPage.class, params(al.getKey(), patternModel.getPattern()));
                switchLink.add(new Label("logger", Model.of(d.getName())));
                switchLink.add(new Label("pattern", Model.of(patternModel.getPattern())));
                switchLinkBox.add(switchLink);
                item.add(switchLinkBox);

                item.add(new ListView<String>("exampleItem", d.getAvailablePatterns()) {
                    @Override
                    protected void populateItem(ListItem<String> item) {
                        String pattern = item.getModelObject();
                        item.add(new MenuItemPanel("exampleLink", pattern, al.getKey(), d));
                    }
                });

                // getCurrentLogger looks the key up in the same AvailableLoggers, so the entry for
                // the current key is matched and hidden.
                item.setVisible(!patternModel.isCurrentLogger(al));
            }
        });
        add(new Label("sessionInfo", SESSION_MODEL));
    }

    /**
     * PreviewPage only honors these when both values are non-blank after trimming; otherwise it
     * builds the default PatternModel.
     */
    static PageParameters params(String impl, String pattern) {
        return new PageParameters().add("i", impl).add("p", pattern);
    }

}
