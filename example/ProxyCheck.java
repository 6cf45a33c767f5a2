/*
 * Reads the shared PlatformProxy instance and prints its connection status, the proxy list it
 * holds, the HTTP proxy picked by type and whether HTTP and SOCKS proxies are available. An
 * optional URL argument adds one direct-connection check.
 */
import de.sellabex.proxyhandler.PlatformProxy;

import java.net.Proxy;

/** Prints how this machine reaches the internet and which proxies the platform is set to use. */
public class ProxyCheck {

    public static void main(String[] args) {
        PlatformProxy platformProxy = PlatformProxy.getInstance();
        System.out.println();
        System.out.println("Connection: " + platformProxy.getConnectionTypeStatus());
        System.out.println("System proxies: " + platformProxy.getSystemProxies());
        System.out.println("HTTP proxy: " + platformProxy.getSytemProxy(Proxy.Type.HTTP));
        System.out.println("HTTP proxy available: " + platformProxy.isProxyAvailable(Proxy.Type.HTTP));
        System.out.println("SOCKS proxy available: " + platformProxy.isProxyAvailable(Proxy.Type.SOCKS));
        // The direct check runs only when a URL is passed as the first argument; without arguments
        // only the status lines print.
        if (args.length > 0) {
            System.out.println("Direct connection to " + args[0] + ": " + platformProxy.checkDirectConnection(args[0]));
        }
    }
}
