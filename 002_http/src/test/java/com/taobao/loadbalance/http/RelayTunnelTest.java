/*
 * Drives PoolingRelayTunnel and SimpleRelayTunnel from inside a request that a Caller servlet in
 * Jetty is handling, so each tunnel call gets a real HttpServletRequest. It then checks what the
 * Backend received and what the call returned. setUp routes to one backend through a
 * SimpleRandomRouter, uses a PatternRelayConverter with pattern "{0}{1}{2}{3}", and marks 503 as a
 * status to retry on. Tests set the retry count or the request processor before init(), while the
 * Dynamically setters are called on a running tunnel. run() hands a call to the servlet, sends the
 * request and returns what the call gave.
 */
package com.taobao.loadbalance.http;

import static com.taobao.loadbalance.http.Servers.call;
import static com.taobao.loadbalance.http.Servers.pairs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taobao.loadbalance.SimpleRandomRouter;
import com.taobao.loadbalance.http.Servers.Backend;
import com.taobao.loadbalance.http.domain.HttpResultDO;
import com.taobao.loadbalance.http.domain.RewriteConfigPerRequest;
import com.taobao.loadbalance.http.impl.RewriteRequestProcessor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The relay tunnels, called from a caller's own servlet in Jetty as a caller's code uses them.
 */
public class RelayTunnelTest {
    private static final String FORM = "application/x-www-form-urlencoded";
    /**
     * Pairs passed to the tunnel calls; in the relayed query they show up appended as "&k=v".
     */
    private static final Map<String, String> PAIRS = Collections.singletonMap("k", "v");

    /** The caller's servlet: it runs the call on each request and keeps what it gave. */
    static class Caller extends HttpServlet {
        /**
         * Both fields are volatile because the test thread writes call and reads result, while
         * Jetty's request thread does the opposite.
         */
        volatile Function<HttpServletRequest, Object> call;
        volatile Object result;

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // The call runs while the request is live, so the tunnel reads the real request; the
            // "done" page is not checked.
            result = call.apply(req);
            res.getWriter().print("done");
        }
    }

    private Backend backend;
    private SimpleRandomRouter router;
    private PatternRelayConverter converter;
    private PoolingRelayTunnel tunnel;
    private Caller caller;
    private Server jetty;
    private String page;

    @Before
    public void setUp() throws Exception {
        backend = new Backend(200);
        router = new SimpleRandomRouter();
        router.setAddressList(Arrays.asList(backend.url()));
        converter = new PatternRelayConverter();
        converter.setPattern("{0}{1}{2}{3}");
        tunnel = new PoolingRelayTunnel();
        tunnel.setAddressingService(router);
        tunnel.setRelayConverter(converter);
        tunnel.setRetryHttpStatusCode(Arrays.asList(503));

        caller = new Caller();
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(caller), "/page/*");
        jetty = Servers.jetty(context);
        page = Servers.url(jetty) + "/page";
    }

    @After
    public void tearDown() throws Exception {
        backend.server.stop(0);
        jetty.stop();
    }

    private Object run(Function<HttpServletRequest, Object> call, String method, String path, String contentType,
            String body, String... headers) throws IOException {
        caller.call = call;
        // Cleared so that a request that never reaches the servlet returns null instead of an
        // earlier result.
        caller.result = null;
        call(method, page + path, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8), headers);
        return caller.result;
    }

    private static String deadAddress() throws IOException {
        // Binds a free port and closes it again, giving an address that refuses connections: the
        // failing first address of the retry test.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    @Test
    public void responsePageRelaysTargetWithPairsAndCookies() throws Exception {
        tunnel.init();
        Object result = run(req -> tunnel.getResponsePage(req, PAIRS), "GET", "/echo?x=1", null, null, "Cookie", "a=1; b=2");
        // The relayed URI holds the path after "/page", the client's query and "&k=v".
        assertEquals("GET /echo?x=1&k=v\n", result);
        // The client's "a=1; b=2" arrives rejoined without the space.
        assertEquals("a=1;b=2", backend.headers.getFirst("Cookie"));
    }

    @Test
    public void responsePageRelaysFormPostsAndMultipartUploads() throws Exception {
        tunnel.init();
        run(req -> tunnel.getResponsePage(req, PAIRS), "POST", "/form", FORM, "p=1&q=2");
        // A POST's query is empty, yet "?&k=v" is still appended, while the form fields go in the
        // body.
        assertEquals("/form?&k=v", backend.uri);
        assertEquals(pairs("p=1&q=2"), pairs(backend.body));

        String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhello\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n\0file-content\r\n--XyZ--\r\n";
        run(req -> tunnel.getResponsePage(req, PAIRS), "POST", "/upload", "multipart/form-data; boundary=XyZ", multipart);
        // Every part must arrive, including the NUL byte of the file, and the pairs are added as a
        // further part named "k".
        for (String part : new String[] { "name=\"note\"", "hello", "name=\"file\"; filename=\"a.txt\"",
                "\0file-content", "name=\"k\"" }) {
            assertTrue(part + " missing from " + backend.body, backend.body.contains(part));
        }
    }

    @Test
    public void tunnelTriesAnotherAddressAfterAFailureOrARetryStatus() throws Exception {
        Backend retry = new Backend(503);
        // Order is dead, 503, working. Over 20 rounds of two calls each, every call still ends at
        // the working backend with three retries allowed.
        router.setAddressList(Arrays.asList(deadAddress(), retry.url(), backend.url()));
        tunnel.setAddressRetryTimes(3);
        tunnel.init();
        Function<HttpServletRequest, Object> both = req -> Arrays.asList(tunnel.getResponsePage(req, PAIRS),
                tunnel.getResponsePageWithHeader(req, (RewriteConfigPerRequest) null).getContent());
        for (int i = 0; i < 20; i++) {
            assertEquals(Arrays.asList("GET /echo?&k=v\n", "GET /page/echo\n"), run(both, "GET", "/echo", null, null));
        }
        // At least one random pick hit the 503 backend, so a retry status did lead on to another
        // address.
        assertTrue(retry.hits.get() > 0);
        retry.server.stop(0);
    }

    @Test
    public void tunnelFollowsAnAbsoluteOrARelativeRedirectOfAPost() throws Exception {
        tunnel.init();
        // HttpClient follows a GET's redirects itself, so a POST is sent to reach the tunnel's own following.
        for (String path : new String[] { "/redirect", "/relredirect" }) {
            // Both the absolute and the relative Location end in "GET /target", so the redirect is
            // followed with a GET.
            assertEquals("GET /target\n", run(req -> tunnel.getResponsePage(req, PAIRS), "POST", path, FORM, "p=1"));
            HttpResultDO result = (HttpResultDO) run(req -> tunnel.getResponsePageWithHeader(req, (RewriteConfigPerRequest) null),
                    "POST", path, FORM, "p=1");
            assertEquals(200, result.getResponseCode());
            assertEquals("GET /target\n", result.getContent());
            result = (HttpResultDO) run(req -> tunnel.getResponsePageWithHeader(req, PAIRS), "POST", path, FORM, "p=1");
            assertEquals("GET /target\n", result.getContent());
            // The headers are the followed response's, not the redirect's.
            assertEquals(null, result.getHeaderMap().get("Location"));
        }
    }

    @Test
    public void responsePageWithHeaderGivesStatusHeadersAndBody() throws Exception {
        tunnel.init();
        HttpResultDO result = (HttpResultDO) run(req -> tunnel.getResponsePageWithHeader(req, PAIRS), "GET", "/echo?x=1", null, null);
        assertEquals(200, result.getResponseCode());
        assertEquals(Arrays.asList("yes"), result.getHeaderMap().get("X-backend"));
        assertEquals("GET /echo?x=1&k=v\n", result.getContent());

        result = (HttpResultDO) run(req -> tunnel.getResponsePageWithHeader(req, (RewriteConfigPerRequest) null),
                "GET", "/echo?a=1&b=2", null, null);
        assertEquals(Arrays.asList("yes"), result.getHeaderMap().get("X-backend"));
        assertEquals("GET /page/echo?a=1&b=2\n", result.getContent());

        run(req -> tunnel.getResponsePageWithHeader(req, (RewriteConfigPerRequest) null), "POST", "/post", FORM, "p=1&q=2");
        assertEquals(pairs("p=1&q=2"), pairs(backend.body));
        // "7" is the length of "p=1&q=2".
        assertEquals("7", backend.headers.getFirst("Content-Length"));
    }

    @Test
    public void perRequestConfigRewritesAndRemovesParameters() throws Exception {
        tunnel.setRequestProcessor(new RewriteRequestProcessor());
        tunnel.init();
        RewriteConfigPerRequest config = new RewriteConfigPerRequest();
        // The value of "which" is replaced by "changed", whatever the client sent.
        config.setRequestRewriteParamList(Collections.<String, Set<String>>singletonMap("which", Collections.singleton("changed")));

        run(req -> tunnel.getResponsePageWithHeader(req, config), "GET", "/echo?which=x&y=1", null, null);
        // "which=x" arrives as "which=changed", and y is left as sent.
        assertEquals(pairs("which=changed&y=1"), pairs(backend.uri.substring("/page/echo?".length())));

        config.setRequestRemoveParamList(Collections.singleton("drop"));
        // For this POST, "which" from the query moves into the form body and the path carries no
        // query. "drop" is removed, and Content-Length matches the shorter body.
        run(req -> tunnel.getResponsePageWithHeader(req, config), "POST", "/echo?which=hdrcfg", FORM, "drop=1&keep=2");
        assertEquals("/page/echo", backend.uri);
        assertEquals(pairs("which=changed&keep=2"), pairs(backend.body));
        assertEquals(String.valueOf(backend.body.length()), backend.headers.getFirst("Content-Length"));

        // Removing every parameter sends none, neither the raw query nor the form.
        config.setRequestRewriteParamList(null);
        run(req -> tunnel.getResponsePageWithHeader(req, config), "GET", "/echo?drop=1", null, null);
        assertEquals("/page/echo", backend.uri);
        run(req -> tunnel.getResponsePageWithHeader(req, config), "POST", "/echo", FORM, "drop=1");
        assertEquals("", backend.body);
    }

    @Test
    public void retryCountAndTimeoutsChangeWhileTheTunnelRuns() throws Exception {
        Backend first = new Backend(503);
        Backend second = new Backend(503);
        router.setAddressList(Arrays.asList(first.url(), second.url()));
        tunnel.init();
        Function<HttpServletRequest, Object> call = req -> tunnel.getResponsePage(req, PAIRS);
        run(call, "GET", "/echo", null, null);
        // With the default count, one call hits the two 503 backends twice in all.
        assertEquals(2, first.hits.get() + second.hits.get());
        tunnel.setAddressRetryTimesDynamically(1);
        run(call, "GET", "/echo", null, null);
        // After setting the count to 1 on the running tunnel, the next call adds only one hit.
        assertEquals(3, first.hits.get() + second.hits.get());
        first.server.stop(0);
        second.server.stop(0);

        router.setAddressList(Arrays.asList(backend.url()));
        // The backend's "/slow" waits one second, so a 200 ms socket timeout makes the call return
        // text starting "Failed.", while 5000 ms succeeds. Neither change needs another init().
        tunnel.setSocketTimeoutDynamically(200);
        assertTrue(((String) run(call, "GET", "/slow", null, null)).startsWith("Failed."));
        tunnel.setSocketTimeoutDynamically(5000);
        assertEquals("GET /slow?&k=v\n", run(call, "GET", "/slow", null, null));
    }

    @Test
    public void queryMapGivesAnEmptyValueWhereAPairHasNone() {
        // "b=" and a bare "c" both give the empty value; the TreeMap sorts the keys so the string
        // is stable.
        assertEquals("{a=1, b=, c=}", new TreeMap<String, String>(HttpClientUtil.getQueryMap("a=1&b=&c")).toString());
    }

    @Test
    public void simpleTunnelAppendsTheServingAddress() throws Exception {
        // This tunnel is used without calling init().
        SimpleRelayTunnel simple = new SimpleRelayTunnel();
        simple.setAddressingService(router);
        simple.setRelayConverter(converter);
        Object result = run(req -> simple.getResponsePage(req, PAIRS), "GET", "/echo?x=1", null, null, "Cookie", "a=1");
        // The page gets an HTML comment naming the backend URL appended, and no pairs are added to
        // the query.
        assertEquals("GET /echo?x=1\n<!-- 该页面来自服务器：" + backend.url() + "-->", result);
        assertEquals("a=1", backend.headers.getFirst("Cookie"));
    }
}
