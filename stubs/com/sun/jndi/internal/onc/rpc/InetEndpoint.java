/*
 * Stand-in for the maker's internal ONC RPC endpoint class, which is served nowhere: written from
 * its callers (service2 and BCThread), it holds the address of a server that ypbind names.
 */
package com.sun.jndi.internal.onc.rpc;

import java.net.InetAddress;

public class InetEndpoint {
    public InetAddress ip;

    public InetEndpoint(InetAddress ip) {
        this.ip = ip;
    }
}
