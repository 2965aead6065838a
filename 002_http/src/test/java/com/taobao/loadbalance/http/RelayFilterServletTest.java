/*
 * Runs the relay entry points inside an embedded Jetty against a Backend that echoes what it
 * received, then checks what reached the backend and what came back to the client. setUp starts
 * the backend and a SimpleRandomRouter whose only address is the backend's URL. Each test then
 * starts Jetty itself, either with the filter configured through init parameters and static
 * fields, or with the servlet looking up a proxy bean in a Spring web context. tearDown stops both
 * servers.
 */
package com.taobao.loadbalance.http;

import static com.taobao.loadbalance.http.Servers.call;
import static com.taobao.loadbalance.http.Servers.pairs;
import static org.junit.Assert.assertEquals;

import com.taobao.loadbalance.SimpleRandomRouter;
import com.taobao.loadbalance.http.Servers.Backend;
import com.taobao.loadbalance.http.Servers.Reply;
import com.taobao.loadbalance.http.impl.ConfigableProxyImpl;
import com.taobao.loadbalance.http.impl.RewriteRequestProcessor;
import com.taobao.loadbalance.http.support.ProxyOverServletFromSpringWeb;
import com.taobao.loadbalance.http.support.ProxyOverServletFromStaticField;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * RemoteUrlProxyFilter and RemoteUrlServlet in Jetty, relaying through ConfigableProxyImpl.
 */
public class RelayFilterServletTest {
    /**
     * Content type of the form posts, whose bodies the tests expect the relay to forward as k=v
     * pairs.
     */
    private static final String FORM = "application/x-www-form-urlencoded";

    private Backend backend;
    private SimpleRandomRouter router;
    private Server jetty;
    private String base;

    @Before
    public void setUp() throws Exception {
        backend = new Backend(200);
        router = new SimpleRandomRouter();
        router.setAddressList(Arrays.asList(backend.url()));
    }

    @After
    public void tearDown() throws Exception {
        backend.server.stop(0);
        jetty.stop();
    }

    /** The filter on /*, relaying /remote and /api through the proxy of the static-field factory. */
    private void startFilter(RequestProcessor processor) throws Exception {
        // These static fields feed the factory named in proxyInjectorClass; they are set before
        // Jetty starts the filter. Because they are static, each test overwrites what an earlier
        // one set.
        ProxyOverServletFromStaticField.addrService = router;
        ProxyOverServletFromStaticField.requestProcessor = processor;
        ServletContextHandler context = new ServletContextHandler();
        FilterHolder filter = context.addFilter(RemoteUrlProxyFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        filter.setInitParameter("remoteUrlPattern", "/remote/*` api");
        filter.setInitParameter("proxyInjectorClass", ProxyOverServletFromStaticField.class.getName());
        jetty = Servers.jetty(context);
        base = Servers.url(jetty);
    }

    @Test
    public void filterRelaysMatchingServletPathsWithTheirQueryAndPassesOthersOn() throws Exception {
        // With a null processor, path and query reach the backend unchanged.
        startFilter(null);
        Reply reply = call("GET", base + "/remote/x?a=1&b=2", null, null);
        assertEquals(200, reply.status);
        assertEquals("yes", reply.connection.getHeaderField("X-Backend"));
        // The echoed body "METHOD uri" shows the path and query arrived as sent.
        assertEquals("GET /remote/x?a=1&b=2\n", reply.body);
        assertEquals("GET /api/y\n", call("GET", base + "/api/y", null, null).body);
        // The encoded space stays encoded in the relayed path.
        assertEquals("GET /remote/a%20b\n", call("GET", base + "/remote/a%20b", null, null).body);

        // "/other" goes down the chain, where nothing serves it, so Jetty answers 404. The hit
        // count staying at 3 shows it never reached the backend.
        assertEquals(404, call("GET", base + "/other", null, null).status);
        assertEquals(3, backend.hits.get());
    }

    @Test
    public void proxyRelaysPostPutAndHeadAndPassesRedirectOn() throws Exception {
        startFilter(null);
        Reply post = call("POST", base + "/remote/post?a=1", FORM, "p=1&q=2".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.status);
        assertEquals("/remote/post", backend.uri);
        // The query's a=1 and the form's p and q all travel in the body. Its Content-Length "11"
        // is the length of "a=1&p=1&q=2".
        assertEquals(pairs("a=1&p=1&q=2"), pairs(backend.body));
        assertEquals("11", backend.headers.getFirst("Content-Length"));

        call("PUT", base + "/remote/put", "text/plain", "data".getBytes(StandardCharsets.UTF_8));
        assertEquals("PUT /remote/put", backend.method + " " + backend.uri);
        // A non-form body is relayed verbatim.
        assertEquals("data", backend.body);

        Reply head = call("HEAD", base + "/remote/head", null, null);
        assertEquals(200, head.status);
        // HEAD gives no body, yet the backend's headers still come through.
        assertEquals("yes", head.connection.getHeaderField("X-Backend"));
        assertEquals("HEAD", backend.method);

        Reply redirect = call("GET", base + "/remote/redirect", null, null);
        // The proxy hands the 302 and its Location back to the client instead of following it;
        // call() itself follows no redirect.
        assertEquals(302, redirect.status);
        assertEquals(backend.url() + "/target", redirect.connection.getHeaderField("Location"));
    }

    @Test
    public void rewriteProcessorRewritesPathAndSendsFixedParameters() throws Exception {
        RewriteRequestProcessor processor = new RewriteRequestProcessor();
        processor.setPathRewriteMap(Collections.singletonMap("/remote", "/backend"));
        Map<String, String> fixed = new HashMap<String, String>();
        fixed.put("from", "${hostNoPort}");
        fixed.put("via", "${host}");
        fixed.put("ip", "${requestIp}");
        fixed.put("plain", "v");
        processor.setUrlRewriteAppendQueryStringMap(fixed);
        startFilter(processor);
        String host = base.substring("http://".length());
        String fixedPairs = "from=127.0.0.1&ip=127.0.0.1&plain=v&via=";

        assertEquals(200, call("GET", base + "/remote/x?a=1&from=evil", null, null).status);
        // The "/remote" prefix is replaced by "/backend", so "/remote/x" arrives as "/backend/x".
        assertEquals("/backend/x", backend.uri.substring(0, backend.uri.indexOf('?')));
        assertEquals(pairs("a=1&" + fixedPairs + host), pairs(backend.uri.substring(backend.uri.indexOf('?') + 1)));

        // The form body is URL-encoded.
        call("POST", base + "/remote/post", FORM, "p=1".getBytes(StandardCharsets.UTF_8));
        // In the form body the host's ':' arrives as %3A, while in the query it arrived raw.
        assertEquals(pairs("p=1&" + fixedPairs + host.replace(":", "%3A")), pairs(backend.body));
        // Content-Length matches the rewritten body, not the 3 bytes the client sent.
        assertEquals(String.valueOf(backend.body.length()), backend.headers.getFirst("Content-Length"));

        // A handler takes the place of the path map.
        processor.setPathRewriteHandler(request -> "/handled");
        call("GET", base + "/remote/x", null, null);
        assertEquals("/handled", backend.uri.substring(0, backend.uri.indexOf('?')));
    }

    @Test
    public void servletRelaysEveryRequestThroughTheSpringProxyBean() throws Exception {
        ConfigableProxyImpl proxy = new ConfigableProxyImpl();
        proxy.setAddressingService(router);
        RewriteRequestProcessor processor = new RewriteRequestProcessor();
        // Mapping "/relay" to "" strips the prefix, so "/relay/a.txt" reaches the backend as
        // "/a.txt".
        processor.setPathRewriteMap(Collections.singletonMap("/relay", ""));
        proxy.setRequestProcessor(processor);
        GenericWebApplicationContext spring = new GenericWebApplicationContext();
        // Registered under "proxy", the name later given as the proxyBean init parameter.
        spring.getBeanFactory().registerSingleton("proxy", proxy);
        spring.refresh();

        ServletContextHandler context = new ServletContextHandler();
        // Stored under the attribute that Spring's standard lookup of the root web application
        // context reads.
        context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, spring);
        ServletHolder servlet = context.addServlet(RemoteUrlServlet.class, "/relay/*");
        servlet.setInitParameter("proxyInjectorClass", ProxyOverServletFromSpringWeb.class.getName());
        servlet.setInitParameter("proxyBean", "proxy");
        jetty = Servers.jetty(context);

        assertEquals("GET /a.txt?x=1\n", call("GET", Servers.url(jetty) + "/relay/a.txt?x=1", null, null).body);
    }
}
