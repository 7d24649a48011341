/*
 * Sets up the Wicket application. PreviewPage serves as the home page and is also mounted at
 * /home. The setup turns on stateless checking and strict markup settings, and registers Spring
 * injection for components.
 */
package com.myapp.logpreview.web;

import org.apache.wicket.devutils.stateless.StatelessChecker;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.spring.injection.annot.SpringComponentInjector;

/**
 * Entry point of the Wicket application.
 *
 */
public class WicketApplication extends WebApplication {
	
	@Override
	public Class<? extends WebPage> getHomePage() {
		return PreviewPage.class;
	}

	@Override
	public void init() {
		super.init();

        mountPage("/home", PreviewPage.class);
		
        // Checks each component before it renders, so a component marked @StatelessComponent, like
        // PreviewPage, is checked for stateless rendering.
        getComponentPreOnBeforeRenderListeners().add(new StatelessChecker());
        getDebugSettings().setOutputComponentPath(false);
        getMarkupSettings().setStripWicketTags(true);
        getMarkupSettings().setThrowExceptionOnMissingXmlDeclaration(true);
        getDebugSettings().setOutputMarkupContainerClassName(true);
        
        // Lets each newly created component have its @Inject fields filled from Spring.
        getComponentInstantiationListeners().add(getSpringComponentInjector());
	}
	
    /** The Spring integrator. */
    protected SpringComponentInjector getSpringComponentInjector() {
        return new SpringComponentInjector(this);
    }
}
