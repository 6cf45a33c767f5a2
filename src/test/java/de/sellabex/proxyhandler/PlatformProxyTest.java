/*
 * The tests share the PlatformProxy singleton, the JVM default ProxySelector and the http.proxy
 * system properties, so each one starts from the same reset state. In that state the platform
 * reports a manual HTTP proxy on port 3128, and the test URL fails because its proxy port is
 * closed. Tests then change one part: they route the URL to a local server that always answers
 * 200, or rewrite the GNOME setting. The test marked Order(1) runs ahead of all unordered tests,
 * so its getInstance call is the first in the class.
 */
package de.sellabex.proxyhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import de.sellabex.proxyhandler.PlatformProxy.AVAILABLE_CONNECTION_TYPE;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs PlatformProxy against this machine only: the fixed test URL goes through the JVM's
 * http.proxyHost/http.proxyPort to a local server or a closed local port, and the platform proxy
 * is a GNOME setting in the keyfile that surefire points gsettings at (XDG_CONFIG_HOME).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlatformProxyTest {

    /**
     * Captured when the class loads, before any test can install another selector, so reset can
     * restore the JDK selector and the search test can see that it was replaced.
     */
    private static final ProxySelector JDK_SELECTOR = ProxySelector.getDefault();
    private static final String TEST_URL = "http://www.google.com/";

    private static HttpServer server;
    private static int closedPort;

    @BeforeAll
    static void startServer() throws IOException {
        Files.createDirectories(Path.of(System.getProperty("user.home")));
        // Port 0 lets the OS pick a free port, and backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Length -1 sends a 200 with no body, for every path under the root context.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Binding port 0 and closing the socket at once yields a port with no listener, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void reset() throws IOException {
        ProxySelector.setDefault(JDK_SELECTOR);
        writeGnomeSetting("manual", 3128);
        routeTestUrlTo(closedPort);
    }

    @Test
    @Order(1)
    void firstUseIsDirectWhenTheTestUrlAnswers() {
        routeTestUrlTo(server.getAddress().getPort());
        assertEquals(AVAILABLE_CONNECTION_TYPE.DIRECT, PlatformProxy.getInstance().getConnectionTypeStatus());
    }

    @Test
    void recheckFallsBackToTheGnomeProxyWhenTheTestUrlFails() throws IOException {
        PlatformProxy platformProxy = PlatformProxy.getInstance();
        // The reset routed the test URL to the closed port, so this recheck cannot reach it
        // directly and is expected to report the GNOME proxy.
        platformProxy.restartConnectionCheck();
        assertEquals(AVAILABLE_CONNECTION_TYPE.PROXY, platformProxy.getConnectionTypeStatus());
        assertHttpProxy(3128, platformProxy.getSystemProxies());
        // Once an answering proxy is installed as default, the direct check must still not use it.
        writeGnomeSetting("manual", server.getAddress().getPort());
        // The first recheck finds the answering proxy and installs its selector as the JVM
        // default. The second recheck then shows that the direct test still fails and reports
        // PROXY.
        platformProxy.restartConnectionCheck();
        platformProxy.restartConnectionCheck();
        assertEquals(AVAILABLE_CONNECTION_TYPE.PROXY, platformProxy.getConnectionTypeStatus());
    }

    @Test
    void recheckCountsTheNoProxyEntryAsProxyButNeverListsItByType() throws IOException {
        // With GNOME mode 'none' the search yields only Proxy.NO_PROXY, yet the status is still
        // PROXY. A lookup by type DIRECT returns null.
        writeGnomeSetting("none", 3128);
        PlatformProxy platformProxy = PlatformProxy.getInstance();
        platformProxy.restartConnectionCheck();
        assertEquals(AVAILABLE_CONNECTION_TYPE.PROXY, platformProxy.getConnectionTypeStatus());
        assertEquals(List.of(Proxy.NO_PROXY), platformProxy.getSystemProxies());
        assertNull(platformProxy.getSytemProxy(Proxy.Type.DIRECT));
    }

    @Test
    void directCheckAnswersTrueOnlyForAnAnsweringUrl() {
        PlatformProxy platformProxy = PlatformProxy.getInstance();
        assertTrue(platformProxy.checkDirectConnection("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        assertFalse(platformProxy.checkDirectConnection("http://127.0.0.1:" + closedPort + "/"));
        // A string that is not a URL gives false instead of an exception.
        assertFalse(platformProxy.checkDirectConnection("no url"));
    }

    @Test
    void searchInstallsTheFoundSelectorAsJvmDefault() throws Exception {
        List<Proxy> proxies = PlatformProxy.getInstance().searchForSystemProxies(TEST_URL);
        assertHttpProxy(3128, proxies);
        assertNotSame(JDK_SELECTOR, ProxySelector.getDefault());
        assertEquals(proxies, ProxySelector.getDefault().select(new URI(TEST_URL)));
        // The space makes the URI invalid, and the expected result is an empty list, not an
        // exception.
        assertTrue(PlatformProxy.getInstance().searchForSystemProxies("http://bad host/").isEmpty());
    }

    @Test
    void foundProxiesStayCachedUntilRecheck() throws IOException {
        PlatformProxy platformProxy = PlatformProxy.getInstance();
        platformProxy.restartConnectionCheck();
        List<Proxy> found = platformProxy.getSystemProxies();
        writeGnomeSetting("manual", 3129);
        // Same object: without a recheck, the list is not read again from the changed keyfile.
        assertSame(found, platformProxy.getSystemProxies());
        platformProxy.restartConnectionCheck();
        assertHttpProxy(3129, platformProxy.getSystemProxies());
    }

    @Test
    void proxiesByTypeGiveTheGnomeHttpProxyAndNoSocks() {
        PlatformProxy platformProxy = PlatformProxy.getInstance();
        platformProxy.restartConnectionCheck();
        assertHttpProxy(3128, platformProxy.getSystemProxies(Proxy.Type.HTTP, TEST_URL));
        // The HTTP lookup by type is expected to return the first cached proxy.
        assertEquals(platformProxy.getSystemProxies().get(0), platformProxy.getSytemProxy(Proxy.Type.HTTP));
        assertTrue(platformProxy.isProxyAvailable(Proxy.Type.HTTP));
        assertNull(platformProxy.getSytemProxy(Proxy.Type.SOCKS));
        assertFalse(platformProxy.isProxyAvailable(Proxy.Type.SOCKS));
    }

    private static void assertHttpProxy(int port, List<Proxy> proxies) {
        assertEquals(1, proxies.size(), proxies.toString());
        InetSocketAddress address = (InetSocketAddress) proxies.get(0).address();
        assertEquals(Proxy.Type.HTTP, proxies.get(0).type());
        assertEquals("127.0.0.1:" + port, address.getHostString() + ":" + address.getPort());
    }

    private static void routeTestUrlTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private static void writeGnomeSetting(String mode, int port) throws IOException {
        // GLib's keyfile settings backend reads this path; when XDG_CONFIG_HOME is unset, Path.of
        // throws a NullPointerException.
        Path keyfile = Path.of(System.getenv("XDG_CONFIG_HOME"), "glib-2.0", "settings", "keyfile");
        Files.createDirectories(keyfile.getParent());
        // Strings are quoted as GVariant text and the port is a bare integer, matching how GNOME
        // stores these keys.
        Files.writeString(keyfile, "[system/proxy]\nmode='" + mode + "'\n\n"
                + "[system/proxy/http]\nhost='127.0.0.1'\nport=" + port + "\n");
    }
}
