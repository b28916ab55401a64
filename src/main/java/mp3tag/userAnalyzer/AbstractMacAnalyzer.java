package mp3tag.userAnalyzer;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

/**
 * Base of the requests that name this machine by the hardware address of its network adapter.
 */
public abstract class AbstractMacAnalyzer {

    protected static final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();

    /**
     * @return the address of the first adapter that has one, as "AA-BB-CC-DD-EE-FF", or an empty
     * string when there is none
     */
    public static String getMacAddress() throws SocketException {
        // Adapters are taken in the order the platform lists them, and the first one with an
        // address wins.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] address = networkInterface.getHardwareAddress();
            // Adapters without an address, such as loopback, give null or an empty array and are
            // skipped.
            if (address != null && address.length > 0) {
                StringBuilder mac = new StringBuilder();
                for (byte b : address) {
                    // %02X gives two upper-case hex digits per byte, e.g. 10 as "0A" and -1 as
                    // "FF".
                    mac.append(mac.length() > 0 ? "-" : "").append(String.format("%02X", b));
                }
                return mac.toString();
            }
        }
        return "";
    }
}
