/*
 * Runs PreviewPage through WicketTester with the real Spring context, which reaches an in-process
 * renderer started once for the whole class. The class-level setup starts the renderer, publishes
 * its port through a system property and loads the context; each test then gets a fresh
 * WicketTester whose Spring injector reuses that one context. Tests open the page with the i
 * (logger) and p (pattern) parameters and check labels, models, links and the rendered preview.
 * Cache tests repoint the shared log4j2 bean at other servers, so they restore its base URL in
 * finally blocks.
 */
package com.myapp.logpreview.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.myapp.logpreview.model.AvailableLogger;
import com.myapp.logpreview.model.PatternModel;
import com.myapp.logpreview.renderer.RendererServer;
import com.myapp.logpreview.service.PreviewService;
import com.myapp.web.logpreview.model.PreviewerDescription;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.spring.injection.annot.SpringComponentInjector;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The page's jobs, run through the real application, Spring XML, PatternModel and PreviewService
 * against the renderer replacement of stubs/. PatternModel's caches are static: each test uses
 * its own patterns where a fetch matters.
 */
public class PreviewPageTest {

    /**
     * Static because the renderer, the Spring context and PreviewService outlive each test; only
     * the WicketTester is rebuilt per test.
     */
    private static HttpServer renderer;
    private static ClassPathXmlApplicationContext context;
    private static PreviewService service;
    private WicketTester tester;

    @BeforeClass
    public static void startRenderer() throws Exception {
        // Port 0 lets the OS pick a free port; the real port is read back from the server's
        // address on the next line.
        renderer = RendererServer.start(0);
        // Set before the context is created, since a context loaded earlier could not see the
        // value.
        System.setProperty("renderer.url", "http://localhost:" + renderer.getAddress().getPort());
        context = new ClassPathXmlApplicationContext("applicationContext.xml");
        service = context.getBean(PreviewService.class);
    }

    @AfterClass
    public static void stopRenderer() {
        context.close();
        renderer.stop(0);
        System.clearProperty("renderer.url");
    }

    @Before
    public void setUp() {
        // Overriding the injector makes the application use the already loaded context instead of
        // building its own; true asks Wicket to inject beans wrapped in proxies.
        tester = new WicketTester(new WicketApplication() {
            @Override
            protected SpringComponentInjector getSpringComponentInjector() {
                return new SpringComponentInjector(this, context, true);
            }
        });
    }

    @After
    public void tearDown() {
        tester.destroy();
    }

    /**
     * i selects the logger key and p the pattern; Wicket encodes both into the request.
     */
    private void open(String logger, String pattern) {
        tester.startPage(PreviewPage.class, new PageParameters().add("i", logger).add("p", pattern));
    }

    private String preview() {
        return tester.getComponentFromLastRenderedPage("preview").getDefaultModelObject().toString();
    }

    /**
     * The cast holds only for components that are BookmarkablePageLinks; the parameters are read
     * without a click, so nothing is rendered.
     */
    private void assertLink(String path, String logger, String pattern) {
        PageParameters pp = ((BookmarkablePageLink<?>) tester.getComponentFromLastRenderedPage(path)).getPageParameters();
        assertEquals(logger, pp.get("i").toString());
        assertEquals(pattern, pp.get("p").toString());
    }

    @Test
    public void defaultPreviewShowsFirstLoggerWithItsDefaultPattern() {
        String defaultPattern = service.getPreviewerDescription("logback").getDefaultPattern();
        // Both the root URL and "home" must lead to the same page. The logback default in the stub
        // renderer, "%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n", leaves the
        // 30-character logger name whole, pads INFO to five characters (hence two spaces) and ends
        // with a line break, matched by \R.
        for (String url : new String[] { "", "home" }) {
            tester.executeUrl(url);
            tester.assertRenderedPage(PreviewPage.class);
            tester.assertLabel("menuBar:currentLogger", "logback");
            tester.assertModelValue("form:pattern", defaultPattern);
            assertTrue(preview(), preview().matches(
                    "\\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[main\\] INFO  com\\.myapp\\.example\\.OrderService - Order 42 shipped\\R"));
        }
    }

    @Test
    public void chosenLoggerRendersPatternFromUrl() {
        // The query decodes to "%-5level [%t] %c{1} a/b+c - %msg". The literal '/' and '+' must
        // reach the renderer unchanged, and %c{1} keeps only the last name segment.
        tester.executeUrl("home?i=log4j2&p=%25-5level+%5B%25t%5D+%25c%7B1%7D+a%2Fb%2Bc+-+%25msg");
        tester.assertLabel("menuBar:currentLogger", "log4j2");
        assertEquals("INFO  [main] OrderService a/b+c - Order 42 shipped", preview());
    }

    @Test
    public void blankOrUnknownLoggerFallsBackToFirst() {
        // An unknown key switches to logback but keeps the given pattern; logback's %logger{0}
        // prints the simple class name.
        open("nope", "%level %logger{0}: %msg");
        tester.assertLabel("menuBar:currentLogger", "logback");
        assertEquals("INFO OrderService: Order 42 shipped", preview());

        // A blank key is expected to reset the pattern to the logback default as well, unlike the
        // unknown key above.
        open(" ", "%level %logger{0}: %msg");
        tester.assertModelValue("form:pattern", service.getPreviewerDescription("logback").getDefaultPattern());
    }

    @Test
    public void submittedPatternIsPreviewed() {
        open("log4j2", "%msg");
        FormTester form = tester.newFormTester("form");
        form.setValue("pattern", "%-5p %c{1} > %m");
        // Submitting keeps the logger from the page parameters. The pattern has no %n, so the
        // preview can be compared exactly.
        form.submit();
        tester.assertLabel("menuBar:currentLogger", "log4j2");
        tester.assertModelValue("form:pattern", "%-5p %c{1} > %m");
        assertEquals("INFO  OrderService > Order 42 shipped", preview());
    }

    @Test
    public void examplesOfCurrentLoggerAreLinked() {
        open("log4j2", "%msg");
        PreviewerDescription d = service.getPreviewerDescription("log4j2");
        tester.assertLabel("menuBar:currentLogger", "log4j2");
        // Component indexes follow the order of getAvailablePatterns, which is the insertion order
        // of the description's LinkedHashMap.
        for (int i = 0; i < d.getAvailablePatterns().size(); i++) {
            String pattern = d.getAvailablePatterns().get(i);
            String item = "menuBar:exampleItem:" + i + ":exampleLink:link";
            assertLink(item, "log4j2", pattern);
            tester.assertLabel(item + ":label", d.getPatternDescription(pattern));
        }
        // The second log4j2 example starts with %r (milliseconds since start), which varies, so
        // only the tail of the preview is checked.
        tester.clickLink("menuBar:exampleItem:1:exampleLink:link");
        tester.assertModelValue("form:pattern", d.getAvailablePatterns().get(1));
        assertTrue(preview(), preview().contains("[main] INFO  com.myapp.example.OrderService - Order 42 shipped"));
    }

    @Test
    public void otherLoggersAreListedWithSwitchAndExampleLinks() {
        open("logback", "%level %msg");
        // Index 0 is logback, the current logger, so its entry stays hidden. The switch link
        // carries the current pattern over to the other logger.
        tester.assertInvisible("menuBar:otherLoggers:0");
        tester.assertLabel("menuBar:otherLoggers:1:name", "Log4j 2");
        assertLink("menuBar:otherLoggers:1:switchLinkBox:switchLink", "log4j2", "%level %msg");
        assertLink("menuBar:otherLoggers:1:exampleItem:0:exampleLink:link", "log4j2",
                service.getPreviewerDescription("log4j2").getAvailablePatterns().get(0));

        tester.clickLink("menuBar:otherLoggers:1:switchLinkBox:switchLink");
        tester.assertLabel("menuBar:currentLogger", "log4j2");
        // After switching, the log4j2 entry is the one hidden.
        tester.assertInvisible("menuBar:otherLoggers:1");
        assertEquals("INFO Order 42 shipped", preview());
    }

    @Test
    public void iframeShowsCurrentLoggersDocumentation() {
        open("log4j2", "%msg");
        String url = service.getPreviewerDescription("log4j2").getDocumentationUrl();
        assertTrue(tester.getLastResponseAsString().contains("<iframe width=\"100%\" height=\"600\" src=\"" + url + "\""));
    }

    @Test
    public void pageStaysStatelessWithoutSession() {
        open("logback", "%msg");
        tester.assertLabel("menuBar:sessionInfo", "We are stateless, no web session is created yet.");
        assertTrue(tester.getLastRenderedPage().isPageStateless());
        assertTrue(tester.getSession().isTemporary());
    }

    @Test
    public void cachedPreviewOutlivesRendererUntilItExpires() throws Exception {
        // The AvailableLogger is the bean shared by all tests, so the base URL changed here must
        // be restored in finally.
        AvailableLogger log4j2 = service.getAvailableLoggers().getAvailableLogger("log4j2");
        String baseUrl = log4j2.getBaseUrl();
        HttpServer second = RendererServer.start(0);
        log4j2.setBaseUrl("http://localhost:" + second.getAddress().getPort() + "/log4j2");
        try {
            // The first open fills PatternModel's static cache from the second server; with that
            // server stopped, the second open can only be served from the cache.
            open("log4j2", "%p cached");
            second.stop(0);
            open("log4j2", "%p cached");
            assertEquals("INFO cached", preview());

            // An uncached pattern must fail. The URL in the message shows the pattern
            // percent-encoded into the path: '%' becomes %25 and the space %20.
            assertRenderFails("%p uncached", "webservice call failed. logger: 'log4j2', pattern: '%p uncached', baseUrl: '"
                    + log4j2.getBaseUrl() + "', url: '" + log4j2.getBaseUrl() + "/preview/%25p%20uncached'");

            // The cache is keyed by logger, then pattern. Setting createTime to one millisecond
            // past MAX_CACHE_AGE makes the entry expired, so the next open must fetch again and
            // fails.
            Object entry = cachedPreviews().get("log4j2").get("%p cached");
            Field createTime = entry.getClass().getDeclaredField("createTime");
            createTime.setAccessible(true);
            createTime.setLong(entry, System.currentTimeMillis() - PatternModel.MAX_CACHE_AGE - 1);
            assertRenderFails("%p cached", "webservice call failed");
        } finally {
            log4j2.setBaseUrl(baseUrl);
        }
        // With the real renderer back, a fetch for another pattern is expected to drop the expired
        // entry from the log4j2 map.
        open("log4j2", "%p fresh");
        assertFalse(cachedPreviews().get("log4j2").containsKey("%p cached"));
    }

    @Test
    public void emptyAnswerFailsAsNotObtained() throws Exception {
        AvailableLogger log4j2 = service.getAvailableLoggers().getAvailableLogger("log4j2");
        String baseUrl = log4j2.getBaseUrl();
        HttpServer empty = HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        empty.createContext("/", exchange -> {
            // A length of -1 sends a 200 with no body, which must be reported as a preview that
            // could not be obtained rather than as a failed call.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        log4j2.setBaseUrl("http://localhost:" + empty.getAddress().getPort() + "/log4j2");
        try {
            assertRenderFails("%p empty", "Could not obtain preview for logger 'log4j2' and pattern '%p empty'");
        } finally {
            log4j2.setBaseUrl(baseUrl);
            empty.stop(0);
        }
    }

    /**
     * fail() throws an AssertionError, which the RuntimeException catch does not swallow. The
     * messages of the whole cause chain are joined, because the expected text may sit in a nested
     * cause.
     */
    private void assertRenderFails(String pattern, String message) {
        try {
            open("log4j2", pattern);
            fail("rendered without the renderer");
        } catch (RuntimeException e) {
            String messages = String.join("\n", ExceptionUtils.getThrowableList(e).stream().map(Throwable::getMessage)
                    .toArray(String[]::new));
            assertTrue(messages, messages.contains(message));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> cachedPreviews() throws Exception {
        // The field is static, so it is read with a null instance.
        Field field = PatternModel.class.getDeclaredField("cachedPreviews");
        field.setAccessible(true);
        return (Map<String, Map<String, Object>>) field.get(null);
    }
}
