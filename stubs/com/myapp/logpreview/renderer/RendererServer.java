/*
 * Builds a new layout for every preview request, so patterns never share state. A GET with an
 * unknown key or any other path gets a 404 with an empty body. The log4j2 event is stamped with
 * the current time, and the first example given to each description becomes its default pattern.
 */
package com.myapp.logpreview.renderer;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.myapp.web.logpreview.model.Preview;
import com.myapp.web.logpreview.model.PreviewerDescription;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;

/**
 * Replaces the external 'log pattern renderer' REST service that PreviewService calls. For each
 * logger base URL ({root}/logback, {root}/log4j2) it answers GET {base}/description with the
 * library's PreviewerDescription and GET {base}/preview/{pattern} with a Preview of one sample
 * logging event, formatted by that library's own PatternLayout. Started on port 9090 unless a
 * port is given as the first argument.
 */
public class RendererServer {

    private static final String LOGGER = "com.myapp.example.OrderService";
    private static final String THREAD = "main";
    private static final String MESSAGE = "Order 42 shipped";

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, PreviewerDescription> DESCRIPTIONS = new HashMap<>();
    private static final Map<String, Function<String, String>> RENDERERS = new HashMap<>();

    static {
        DESCRIPTIONS.put("logback", description("Logback",
                "https://logback.qos.ch/manual/layouts.html#ClassicPatternLayout",
                "%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n", "Time, thread, level, logger and message",
                "%-4relative [%thread] %-5level %logger{35} - %msg%n", "Milliseconds since start instead of the time",
                "%date{ISO8601} %level %logger [%thread] %msg%n", "ISO 8601 date and full logger name",
                "%highlight(%-5level) %cyan(%logger{15}) - %msg%n", "Coloured level and logger"));
        DESCRIPTIONS.put("log4j2", description("Log4j 2",
                "https://logging.apache.org/log4j/2.x/manual/pattern-layout.html",
                "%d{HH:mm:ss.SSS} [%t] %-5level %logger{36} - %msg%n", "Time, thread, level, logger and message",
                "%r [%t] %-5p %c - %m%n", "Milliseconds since start instead of the time",
                "%d{ISO8601} %p %c{1.} [%t] %m%n", "ISO 8601 date and abbreviated logger name",
                "%highlight{%-5level} %style{%logger}{cyan} - %msg%n", "Coloured level and logger"));
        RENDERERS.put("logback", RendererServer::logback);
        RENDERERS.put("log4j2", RendererServer::log4j2);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        start(port);
        System.out.println("renderer replacement: http://localhost:" + port + "/logback and /log4j2");
    }

    /** Starts the server on the given port (0: a free one) of this machine. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", RendererServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // "", key, "description" | "preview", the percent-encoded pattern
        String[] parts = exchange.getRequestURI().getRawPath().split("/", 4);
        Object body = null;
        if (parts.length == 3 && parts[2].equals("description")) {
            body = DESCRIPTIONS.get(parts[1]);
        } else if (parts.length == 4 && parts[2].equals("preview") && RENDERERS.containsKey(parts[1])) {
            // a '+' in a path is itself, not a space
            String pattern = URLDecoder.decode(parts[3].replace("+", "%2B"), StandardCharsets.UTF_8);
            Preview preview = new Preview();
            preview.setPreview(RENDERERS.get(parts[1]).apply(pattern));
            body = preview;
        }
        byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String logback(String pattern) {
        LoggerContext context = new LoggerContext();
        ch.qos.logback.classic.PatternLayout layout = new ch.qos.logback.classic.PatternLayout();
        layout.setContext(context);
        layout.setPattern(pattern);
        layout.start();
        LoggingEvent event = new LoggingEvent(RendererServer.class.getName(), context.getLogger(LOGGER),
                ch.qos.logback.classic.Level.INFO, MESSAGE, null, null);
        event.setThreadName(THREAD);
        return layout.doLayout(event);
    }

    private static String log4j2(String pattern) {
        Log4jLogEvent event = Log4jLogEvent.newBuilder().setLoggerName(LOGGER)
                .setLevel(org.apache.logging.log4j.Level.INFO).setThreadName(THREAD)
                .setMessage(new SimpleMessage(MESSAGE)).setTimeMillis(System.currentTimeMillis()).build();
        return org.apache.logging.log4j.core.layout.PatternLayout.newBuilder().withPattern(pattern).build()
                .toSerializable(event);
    }

    /** @param examples example patterns, each followed by its description; the first is the default */
    private static PreviewerDescription description(String name, String documentationUrl, String... examples) {
        PreviewerDescription d = new PreviewerDescription();
        d.setName(name);
        d.setDocumentationUrl(documentationUrl);
        d.setDefaultPattern(examples[0]);
        for (int i = 0; i < examples.length; i += 2) {
            d.getPatterns().put(examples[i], examples[i + 1]);
        }
        return d;
    }
}
