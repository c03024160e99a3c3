/*
 * Both checks are static and match whole strings only, so leading or trailing spaces make them
 * fail.
 */
package app.storage;

import java.util.regex.Pattern;

/** Checks the address and port typed for a direct connection. */
public class AddressValidator {

    private static final Pattern IPV4 = Pattern.compile("(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}");

    // dot-separated labels of letters, digits and inner hyphens, not all digits
    private static final Pattern HOST_NAME = Pattern.compile("(?=.*[a-zA-Z])([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*");

    /** @return True for a dotted IPv4 address or a host name. */
    public static boolean isValidAddress(String address) {
        return IPV4.matcher(address).matches() || (address.length() <= 253 && HOST_NAME.matcher(address).matches());
    }

    /** @return True for a whole number from 1 to 65535. */
    public static boolean isValidPort(String port) {
        try {
            // Non-numbers and empty text throw and give false; -1 and 0 parse but fall below 1.
            int value = Integer.parseInt(port);
            return value >= 1 && value <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
