/*
 * Looks up a server for one NIS domain on its own thread through ypbind and keeps the first
 * endpoint's IP address; other threads read it through synchronized accessors and get null until
 * it is set.
 */
package com.sun.jndi.nis;

import com.sun.jndi.internal.onc.rpc.InetEndpoint;
import com.sun.jndi.internal.onc.rpc.TimeoutException;
import com.sun.jndi.internal.onc.yp.service2;

import java.io.IOException;

class BCThread extends Thread {

    String domain;
    String server;

    BCThread(String domain) {
        this.domain = domain;
    }

    /**
     * Synchronized so a thread polling for the result sees the value that run writes.
     */
    synchronized String getServer() {
        return server;
    }

    synchronized void setServer(String server) {
        this.server = server;
    }

    // Asks ypbind for a server of the domain; on failure the server stays unset.
    public void run() {
        try {
            InetEndpoint[] endpoints = service2.ypbind_check(domain);
            if (endpoints.length < 1) {
                return;
            }
            // Only the first endpoint is kept, stored as a numeric address string.
            setServer(endpoints[0].ip.getHostAddress());
        } catch (TimeoutException e) {
            return;
        } catch (IOException e) {
            return;
        }
    }
}
