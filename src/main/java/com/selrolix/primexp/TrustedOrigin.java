/*
 * Decides whether a candidate URL is https, has no user info, and matches the trusted URL's host
 * and port, counting a missing port as 443; any parse failure means no match.
 */
package com.selrolix.primexp;

import java.net.URI;

final class TrustedOrigin {
    static boolean matches(String trustedUrl, String candidateUrl) {
        try {
            URI trusted = new URI(trustedUrl); URI candidate = new URI(candidateUrl);
            return "https".equalsIgnoreCase(candidate.getScheme()) && candidate.getUserInfo() == null
                    && trusted.getHost() != null && trusted.getHost().equalsIgnoreCase(candidate.getHost()) && port(trusted) == port(candidate);
        } catch (Exception error) { return false; }
    }
    private static int port(URI uri) { return uri.getPort() == -1 ? 443 : uri.getPort(); }
}
