/*
 * Applies proxy settings to the running JVM, saves them, and reads them back later.
 * setProxySetting first changes JVM-wide state: system properties and the default Authenticator,
 * which then apply to every later connection in the process. It then stores each value through the
 * shared PropertyFileHandler instance, with the password encrypted.
 * getProxySettingsFromPropertyFile reverses that storage step using the same keys and decrypts the
 * password, so the two methods must keep their keys in step.
 */
package mp3tag.settings.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ProxyHandler {

  private static final Logger logger = Logger.getLogger(ProxyHandler.class);

  /**
   * Each host/port pair is set only when its port is non-empty; StringUtils treats null and ""
   * alike as empty. Otherwise both properties are removed, so an earlier proxy stops applying. A
   * null host with a non-empty port makes System.setProperty throw NullPointerException, and then
   * nothing is saved.
   */
  public static void setProxySetting(final ProxySettings proxySetting) {
    logger.info("Set proxy settings to " + proxySetting);
    final IPropertyHandler propertyFileHandler = PropertyFileHandler.getInstance();

    if (StringUtils.isNotEmpty(proxySetting.getHttpPort())) {
      System.setProperty("http.proxyHost", proxySetting.getHttpProxy());
      System.setProperty("http.proxyPort", proxySetting.getHttpPort());
    } else {
      System.getProperties().remove("http.proxyHost");
      System.getProperties().remove("http.proxyPort");
    }
    if (StringUtils.isNotEmpty((proxySetting.getHttpsPort()))) {
      System.setProperty("https.proxyHost", proxySetting.getHttpsProxy());
      System.setProperty("https.proxyPort", proxySetting.getHttpsPort());
    } else {
      System.getProperties().remove("https.proxyHost");
      System.getProperties().remove("https.proxyPort");
    }

    // The default Authenticator is replaced for the whole JVM, and removed when the user is empty.
    if (StringUtils.isNotEmpty(proxySetting.getProxyUser())) {
      Authenticator.setDefault(new java.net.Authenticator() {

        @Override
        public PasswordAuthentication getPasswordAuthentication() {
          // The password is read on every authentication request; a null password is sent empty.
          return new PasswordAuthentication(proxySetting.getProxyUser(),
              StringUtils.defaultString(proxySetting.getProxyPassword()).toCharArray());
        }
      });

      // Only http-prefixed credential properties are written; there is no https counterpart.
      System.setProperty("http.proxyUser", proxySetting.getProxyUser());
      System.setProperty("http.proxyPassword", StringUtils.defaultString(proxySetting.getProxyPassword()));
    } else {
      Authenticator.setDefault(null);
      System.getProperties().remove("http.proxyUser");
      System.getProperties().remove("http.proxyPassword");
    }

    // Saving happens after the JVM has been changed and runs whatever the values are, so the
    // stored keys mirror the settings passed in.
    propertyFileHandler.setProperty("httpProxyUrl", proxySetting.getHttpProxy());
    propertyFileHandler.setProperty("httpProxyPort", proxySetting.getHttpPort());
    propertyFileHandler.setProperty("httpsProxyUrl", proxySetting.getHttpsProxy());
    propertyFileHandler.setProperty("httpsProxyPort", proxySetting.getHttpsPort());
    propertyFileHandler.setProperty("proxyUsername", proxySetting.getProxyUser());
    propertyFileHandler
        .setProperty("proxyPassword", PropertyFileHandler.encryptText(proxySetting.getProxyPassword()));
  }

  public static ProxySettings getProxySettingsFromPropertyFile() {

    final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();

    // The constructor arguments are positional: user, decrypted password, http host, http port,
    // https host, https port. Swapping two keys here would mix the fields up without any error.
    final ProxySettings proxySettings = new ProxySettings(propertyHandler.getProperty("proxyUsername"),
        PropertyFileHandler.decryptText(propertyHandler.getProperty("proxyPassword")),
        propertyHandler.getProperty("httpProxyUrl"), propertyHandler.getProperty("httpProxyPort"),
        propertyHandler.getProperty("httpsProxyUrl"), propertyHandler.getProperty("httpsProxyPort"));

    logger.info("Read proxy from properties " + proxySettings);
    return proxySettings;
  }
}
