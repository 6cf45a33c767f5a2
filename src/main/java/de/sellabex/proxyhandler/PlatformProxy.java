package de.sellabex.proxyhandler;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.util.PlatformUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * This class implements utilities giving system proxies.
 * 
 */
public class PlatformProxy {

    public enum AVAILABLE_CONNECTION_TYPE {
        NONE, DIRECT, PROXY, UNKOWN
    }

    /** Singleton implementation */
    private static PlatformProxy instance;
    /** List with proxies stored by the system */
    private List<Proxy> systemProxies = null;
    /**
     * Test url to check get by the current connection
     */
    private final String testURL = "http://www.google.com/";
    /** Stores the connectiontype */
    private AVAILABLE_CONNECTION_TYPE connectionTypeStatus = AVAILABLE_CONNECTION_TYPE.UNKOWN;
    /** The JVM's own ProxySelector, kept before a search installs the found one as default */
    private final ProxySelector jvmProxySelector = ProxySelector.getDefault();

    /**
     * Private constructor.<br>
     * <br>
     * Calls the
     * <code>checkConnections()</code>
     * .
     */
    private PlatformProxy() {
        // Construction blocks on a network request to the test URL and possibly a proxy search, so
        // the first getInstance call can be slow.
        checkConnections();
    }

    /**
     * This method checks the availability of internet connections.<br>
     * <br>
     * Stores the result in
     * {@link #connectionTypeStatus}
     */
    private void checkConnections() {
        try {
            // Check direct connection

            boolean directConnectPossible = checkDirectConnection(testURL);

            // Proxies are only searched when the direct request fails; with DIRECT status,
            // systemProxies stays null until requested.
            if (directConnectPossible) {
                connectionTypeStatus = AVAILABLE_CONNECTION_TYPE.DIRECT;
            } else {
                //Check connection via proxy
                systemProxies = getSystemProxies();

                // PROXY only means the selector returned at least one entry, which may be
                // NO_PROXY; no connection through it is tested.
                if (systemProxies != null && !systemProxies.isEmpty()) {
                    connectionTypeStatus = AVAILABLE_CONNECTION_TYPE.PROXY;
                } else {
                    connectionTypeStatus = AVAILABLE_CONNECTION_TYPE.NONE;
                }
            }
        } catch (Exception e) {
            System.err.println("Error detecting internet connection!");
            connectionTypeStatus = AVAILABLE_CONNECTION_TYPE.NONE;
        }
    }

    /**
     * Restart the system check for network connections.<br>
     * <br>
     */
    public void restartConnectionCheck() {
        // Clearing the cache forces getSystemProxies to search again instead of returning the old
        // list.
        connectionTypeStatus = AVAILABLE_CONNECTION_TYPE.UNKOWN;
        systemProxies = null;
        checkConnections();
    }

    /**
     * Getting instance of singleton implementation.
     * 
     * @return
     *         instance
     */
    public static PlatformProxy getInstance() {
        // The lazy check is unsynchronised, so concurrent first calls can create two instances and
        // run the network check twice.
        if (instance == null) {
            instance = new PlatformProxy();
        }
        return instance;
    }

    /**
     * Check if a proxy for the type is available in the system.
     * 
     * @param type
     *            Type of the proxy.
     * @return true if a proxy is available otherwise false
     */
    public boolean isProxyAvailable(final Proxy.Type type) {
        return (getSytemProxy(type) != null);
    }

    /**
     * Getting a proxy for the type from the system.
     * 
     * @param type
     *            Type of the proxy.
     * @return proxy for the type
     *         if a proxy exists otherwise
     *         <code>null</code>
     */
    public Proxy getSytemProxy(final Proxy.Type type) {
        List<Proxy> typeProxies = getSystemProxies(type, testURL);
        // An empty filtered list means no proxy of the requested type was found, so null is
        // returned; the first match is taken as the preferred one.
        if (typeProxies.isEmpty()) {
            return null;
        }
        return typeProxies.get(0);
    }

    /**
     * Getting a list of all available proxies.<br>
     * <br>
     * A stored proxy in systemProxies will be returned.
     * 
     * @return a list of proxies or an empty list
     */
    public List<Proxy> getSystemProxies() {
        // A null list means no search has run yet; an empty list is cached too, so a failed search
        // is not repeated until restartConnectionCheck clears it.
        if (systemProxies == null) {
            systemProxies = searchForSystemProxies(testURL);
        }
        return systemProxies;
    }

    /**
     * Getting proxies by a proxy type.
     * 
     * @param type
     *            to proxy
     * @return list of systemproxies by a proxy type or
     *         and empty list.
     */
    public List<Proxy> getSystemProxies(final Proxy.Type type, final String urlString) {
        List<Proxy> matchingProxies = new ArrayList<>();

        // getSystemProxies() triggers the search on first use and caches the result; the urlString
        // parameter is not used, so filtering always runs against the cached list for the test
        // URL.
        for (Proxy proxy : getSystemProxies()) {
            // Entries with a null address are dropped because the selector may return
            // Proxy.NO_PROXY, whose type is DIRECT and whose address is null.
            if (proxy.type().equals(type) && proxy.address() != null) {
                matchingProxies.add(proxy);
            }
        }
        return matchingProxies;
    }

    /**
     * @return connectionTypeStatus (none, direct, proxy)
     */
    public AVAILABLE_CONNECTION_TYPE getConnectionTypeStatus() {
        return connectionTypeStatus;
    }

    /**
     * Check a url on direct access via internet
     * 
     * @param urlString
     *            as a string
     * @return true if a direct connection to the url is possible, otherwise false.
     */
    public boolean checkDirectConnection(final String urlString) {
        System.out.print("Checking direct conection...");
        try {
            URL url = new URL(urlString);
            // The JVM's own selector picks the way, so a proxy that a search installed as the
            // default never carries the direct check.
            InputStream is = url.openConnection(jvmProxySelector.select(url.toURI()).get(0)).getInputStream();
            is.close();
            System.out.print("ok...");
            return true;
        } catch (MalformedURLException | URISyntaxException | IllegalArgumentException m) {
            System.err.println("Could not test direct connection - Malformed URL!");
        } catch (IOException e) {
            System.err.println("Direct connection NOT available!");
        }
        return false;
    }

    /**
     * Search for proxies by the connection via the network
     * 
     * @return List of founded proxies
     */
    public synchronized List<Proxy> searchForSystemProxies(final String urlString) {
        System.out.print("Searching for proxy...");
        try {
            // Use proxy-vole ProxySearch
            ProxySearch proxySearch = new ProxySearch();

            // The platform dependent default configurations
            if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.WIN) {
                proxySearch.addStrategy(ProxySearch.Strategy.IE);
                proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX);
                proxySearch.addStrategy(ProxySearch.Strategy.JAVA);
            } else if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.LINUX) {
                proxySearch.addStrategy(ProxySearch.Strategy.GNOME);
                proxySearch.addStrategy(ProxySearch.Strategy.KDE);
                proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX);
            } else {
                proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
            }

            // Real proxy search
            ProxySelector myProxySelector = proxySearch.getProxySelector();

            // Set as default ProxySelector
            ProxySelector.setDefault(myProxySelector);

            // The property is set after the selector is installed and changes no state of this
            // class; the proxy list comes only from the selector query below.
            System.setProperty("java.net.useSystemProxies", "true");

            // Starts empty so that a missing default selector still returns an empty list rather
            // than null.
            List<Proxy> proxies = new ArrayList<>();

            // ProxySelector.getDefault() returns the selector installed just above, so the select
            // result comes from the proxy-vole search; a null selector leaves the empty list.
            ProxySelector proxySelector = ProxySelector.getDefault();
            if (proxySelector != null) {
                proxies = proxySelector.select(new URI(urlString));
            }
            System.out.print("found valid proxies.");
            return proxies;
        } catch (Exception e) {
            System.err.println("PlatformProxy search for system proxy error! Could not get valid proxy.");
        }
        return new ArrayList<Proxy>();
    }
}
