// Stands in for Robolectric's shadow of libcore.net.InetAddressUtils.parseNumericAddressNoThrow, which resolves host
// names (InetAddress.getByName), so that every resolvable name counts as a numeric address. The OSS SDK asks
// InetAddresses.isNumericAddress of its endpoint's host and, for a numeric one, sends a null Host header and fails.
// This one takes IP literals only, as Android does, so the replacement server's localhost endpoint is used as a
// host name. Named in src/test/resources/robolectric.properties.
package stubs.server;

import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "libcore.net.InetAddressUtils", minSdk = 29, isInAndroidSdk = false)
public class NumericAddressShadow {
    @Implementation
    protected static InetAddress parseNumericAddressNoThrow(String address) {
        if (!address.matches("\\d{1,3}(\\.\\d{1,3}){3}|[0-9a-fA-F.]*:[0-9a-fA-F:.%\\w]*")) return null;
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
