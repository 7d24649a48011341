package com.myapp.logpreview.web;

import com.myapp.logpreview.model.PatternModel;
import com.myapp.logpreview.web.menubar.MenuBarPanel;
import com.myapp.web.logpreview.model.Preview;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.devutils.stateless.StatelessComponent;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.StatelessForm;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * Main page of the Preview application. Contains a menu bar, a documentation iframe, a
 * {@link StatelessForm form} with a plain-text-field ("pattern") and the rendered preview of the
 * selected pattern for the {@link PatternModel#getCurrentLogger() current logger}.
 * 
 * 
 */
@StatelessComponent
public class PreviewPage extends WebPage {

    private PatternModel model;

    /** Instantiates the complete page, passes the {@link PageParameters page parameters} (logger + pattern info)
     * to {@link PatternModel}. */
    public PreviewPage(PageParameters pp) {
        // StatelessChecker, registered in WicketApplication, rejects this page if any component
        // makes it stateful.
        setStatelessHint(true);

        // Blank values trim to null. Both "i" and "p" must be present; otherwise, a lone pattern
        // is ignored and the first logger with its default pattern is used.
        String patternParam = StringUtils.trimToNull(pp.get("p").toOptionalString());
        String implParam = StringUtils.trimToNull(pp.get("i").toOptionalString());
        if (patternParam != null && implParam != null) 
            this.model = new PatternModel(implParam, patternParam);
        else this.model = new PatternModel();

        add(new MenuBarPanel("menuBar", Model.of(this.model)));

        add(new MarkupContainer("documentationIframe") {
            @Override
            protected void onComponentTag(ComponentTag tag) {
                super.onComponentTag(tag);
                // src is resolved at render time from the cached description, so it follows the
                // current logger.
                tag.put("src", model.getDocumentationHref());
            }
        });

        StatelessForm<Void> form = new StatelessForm<Void>("form");
        // Reads and writes the pattern through PatternModel's getter and setter.
        form.add(new TextField<String>("pattern", new PropertyModel<String>(
                model, "pattern")));
        add(form); // form for typing custom pattern

        // this LoadableDetachableModel is for fetching preview on-demand.
        add(new Label("preview", new LoadableDetachableModel<String>() {
            @Override
            public String load() {
                Preview preview = model.getPreview();
                return preview.getPreview();
            }
        })); // rendered log pattern
    }

}
