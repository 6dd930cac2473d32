package com.pelvaro.client.io.net.ip;

public final class HostPort {

    /**
     * Denotes whether URL host is an IPv6 address or not
     */
    public final boolean isIPv6;

    /**
     * Name of host
     */
    public final String host;

    /**
     * Host port
     */
    public final int port;

    /**
     * Construct a HostPort object (provides access to host and port)
     * @param hostPort source string to parse, a host and optional port
     * combination (ex: host.example:1757 or [::1]:1757)
     * @param defaultPort default port to use if port is not specified
     * in hostPort
     */
    public HostPort(final String hostPort, final int defaultPort) {

        String str = hostPort.trim();

        String hst;
        int prt;
        boolean ipv6;
        final int openBr = str.indexOf('[');
        final int closeBr = str.indexOf(']');

        // Brackets mark an IPv6 literal. The port is looked for only after ']', so colons inside
        // the address don't count: "[::1]:1757" gives host "::1" and port 1757.
        if (openBr != -1 && closeBr != -1 && closeBr > openBr) {
            ipv6 = true;
            hst = str.substring(openBr + 1, closeBr);
            str = str.substring(closeBr + 1);
        } else {
            ipv6 = false;
            // Without brackets, the host runs up to the first colon.
            int i = str.indexOf(':');
            if (i != -1)
                hst = str.substring(0, i);
            else
                hst = str;
        }

        int i = str.indexOf(':');
        if (i != -1) {
            String pto = str.substring(i + 1);

            try {
                // A non-numeric or empty port, as in "host:", falls back to defaultPort.
                prt = Integer.parseInt(pto);
            } catch (NumberFormatException nfe) {
                // Use default port.
                prt = defaultPort;
            }
        } else {
            prt = defaultPort;
        }

        this.host = hst;
        this.port = prt;
        this.isIPv6 = ipv6;

    }

    public HostPort(final String hst, final int prt, final boolean ipv6) {
        this.host = hst;
        this.port = prt;
        this.isIPv6 = ipv6;
    }


    /**
     * Return host and port, bracketing the host if IPv6
     * @return string representation of host and port
     */
    @Override
    public String toString() {
        // IPv6 hosts are bracketed again, so the output parses back through the string
        // constructor.
        return isIPv6 ? "[" + host + "]:" + port : host + ":" + port;
    }
}
