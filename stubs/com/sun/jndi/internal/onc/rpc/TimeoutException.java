/*
 * Stand-in for the maker's internal ONC RPC timeout exception, which is served nowhere: written
 * from its callers, it is what service2 throws when a server does not answer in time.
 */
package com.sun.jndi.internal.onc.rpc;

import java.io.IOException;

public class TimeoutException extends IOException {
    public TimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
