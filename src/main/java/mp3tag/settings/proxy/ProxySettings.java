/*
 * Holds one proxy configuration: the HTTP and HTTPS host and port plus the login, all fixed at
 * construction and read back through getters.
 */
package mp3tag.settings.proxy;

/**
 * The proxy of the HTTP and HTTPS connections and its login.
 */
public class ProxySettings {

    private final String proxyUser;
    private final String proxyPassword;
    private final String httpProxy;
    private final String httpPort;
    private final String httpsProxy;
    private final String httpsPort;

    /**
     * Every value, ports included, is a plain string kept as given; nothing is parsed or checked
     * here. The login comes first, before the hosts.
     */
    public ProxySettings(String proxyUser, String proxyPassword, String httpProxy, String httpPort, String httpsProxy, String httpsPort) {
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
        this.httpProxy = httpProxy;
        this.httpPort = httpPort;
        this.httpsProxy = httpsProxy;
        this.httpsPort = httpsPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public String getHttpProxy() {
        return httpProxy;
    }

    public String getHttpPort() {
        return httpPort;
    }

    public String getHttpsProxy() {
        return httpsProxy;
    }

    public String getHttpsPort() {
        return httpsPort;
    }

    /**
     * Leaves the password out, since the settings are logged.
     */
    @Override
    public String toString() {
        // Example: user "u", HTTP host "h" with port "8080", and a null HTTPS host and port give
        // http='h:8080' and https='null:null'.
        return "ProxySettings{user='" + proxyUser + "', http='" + httpProxy + ":" + httpPort + "', https='" + httpsProxy + ":" + httpsPort + "'}";
    }
}
