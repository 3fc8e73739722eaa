/*
 * Stand-in for the maker's internal YP (NIS version 2) client, which is served nowhere: written
 * from its callers (BCThread and NISMap), it makes the ypbind and ypserv calls they need, with the
 * ONC RPC and XDR work handed on to Remote Tea (org.acplt.oncrpc). Each call asks the portmapper
 * of the server for the program's port and goes over TCP.
 */
package com.sun.jndi.internal.onc.yp;

import com.sun.jndi.internal.onc.rpc.InetEndpoint;
import com.sun.jndi.internal.onc.rpc.TimeoutException;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

import org.acplt.oncrpc.OncRpcClient;
import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.OncRpcProtocols;
import org.acplt.oncrpc.OncRpcTimeoutException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

public class service2 {
    private static final int YPPROG = 100004;
    private static final int YPPROC_MATCH = 3;
    private static final int YPPROC_ALL = 8;
    private static final int YPPROC_MAPLIST = 11;
    private static final int YPBINDPROG = 100007;
    private static final int YPBINDPROC_DOMAIN = 1;
    private static final int YPBIND_SUCC_VAL = 1;

    private static final int YP_TRUE = 1;
    private static final int YP_NOMORE = 2;
    private static final int YP_NOKEY = -3;
    // Texts of the YP status codes -1 to -8.
    private static final String[] YP_ERRORS = {
        "no such map in the domain", "domain not served", "no such key in the map",
        "bad YP operation", "bad YP database", "YP server error", "bad arguments",
        "YP version mismatch",
    };

    private static final int TIMEOUT = 10000; // milliseconds

    /**
     * Asks the local ypbind which server serves the domain. Returns that server, or no server
     * when ypbind has none for the domain.
     */
    public static InetEndpoint[] ypbind_check(String domain)
            throws TimeoutException, IOException {
        final byte[][] binding = new byte[1][];
        call(InetAddress.getLoopbackAddress(), YPBINDPROG, YPBINDPROC_DOMAIN,
             new Request(domain, null, null), new Reply() {
            public void xdrDecode(XdrDecodingStream xdr)
                    throws OncRpcException, IOException {
                if (xdr.xdrDecodeInt() == YPBIND_SUCC_VAL) {
                    binding[0] = xdr.xdrDecodeOpaque(4); // the address; the port follows
                }
            }
        });
        if (binding[0] == null) {
            return new InetEndpoint[0];
        }
        return new InetEndpoint[] {new InetEndpoint(InetAddress.getByAddress(binding[0]))};
    }

    /**
     * Returns the value of a key in a map, or null when the map lacks the key.
     */
    public static byte[] ypproc_match(String host, String domain, String map, byte[] key)
            throws IOException {
        final int[] stat = new int[1];
        final byte[][] value = new byte[1][];
        call(InetAddress.getByName(host), YPPROG, YPPROC_MATCH,
             new Request(domain, map, key), new Reply() {
            public void xdrDecode(XdrDecodingStream xdr)
                    throws OncRpcException, IOException {
                stat[0] = xdr.xdrDecodeInt();
                value[0] = xdr.xdrDecodeDynamicOpaque();
            }
        });
        if (stat[0] == YP_NOKEY) {
            return null;
        }
        check(stat[0], domain, map);
        return value[0];
    }

    /**
     * Returns every entry of a map, each as {key, value}.
     */
    public static Vector ypproc_all(String host, String domain, String map)
            throws IOException {
        final int[] stat = {YP_NOMORE};
        final Vector entries = new Vector();
        call(InetAddress.getByName(host), YPPROG, YPPROC_ALL,
             new Request(domain, map, null), new Reply() {
            public void xdrDecode(XdrDecodingStream xdr)
                    throws OncRpcException, IOException {
                // The server streams entries, each behind TRUE, until FALSE.
                while (xdr.xdrDecodeBoolean()) {
                    int s = xdr.xdrDecodeInt();
                    byte[] value = xdr.xdrDecodeDynamicOpaque();
                    byte[] key = xdr.xdrDecodeDynamicOpaque();
                    if (s == YP_TRUE) {
                        entries.addElement(new byte[][] {key, value});
                    } else {
                        stat[0] = s;
                    }
                }
            }
        });
        check(stat[0], domain, map);
        return entries;
    }

    /**
     * Returns the names of the maps of a domain.
     */
    public static String[] ypproc_maplist(String host, String domain) throws IOException {
        final int[] stat = new int[1];
        final Vector names = new Vector();
        call(InetAddress.getByName(host), YPPROG, YPPROC_MAPLIST,
             new Request(domain, null, null), new Reply() {
            public void xdrDecode(XdrDecodingStream xdr)
                    throws OncRpcException, IOException {
                stat[0] = xdr.xdrDecodeInt();
                // a linked list: each name behind TRUE, FALSE at its end
                while (xdr.xdrDecodeBoolean()) {
                    names.addElement(xdr.xdrDecodeString());
                }
            }
        });
        check(stat[0], domain, null);
        return (String[]) names.toArray(new String[names.size()]);
    }

    // Throws the YP error that a status other than success or end of map stands for.
    private static void check(int stat, String domain, String map) throws IOException {
        if (stat != YP_TRUE && stat != YP_NOMORE) {
            String what = (stat < 0 && -stat <= YP_ERRORS.length)
                ? YP_ERRORS[-stat - 1] : "YP status " + stat;
            throw new IOException(what + ": " + (map == null ? "" : map + " in ") + domain);
        }
    }

    private static void call(InetAddress host, int program, int procedure,
                             XdrAble request, XdrAble reply) throws IOException {
        OncRpcClient client = null;
        try {
            client = OncRpcClient.newOncRpcClient(host, program, 2, OncRpcProtocols.ONCRPC_TCP);
            client.setTimeout(TIMEOUT);
            client.call(procedure, request, reply);
        } catch (OncRpcTimeoutException e) {
            throw new TimeoutException("no answer from " + host, e);
        } catch (OncRpcException e) {
            throw new IOException(e.getMessage() + " (" + host + ")", e);
        } finally {
            if (client != null) {
                try {
                    client.close();
                } catch (OncRpcException e) {
                    // the call's outcome stands
                }
            }
        }
    }

    // The arguments of a call: a domain, then a map and a key where the procedure takes them.
    private static class Request implements XdrAble {
        private final String domain;
        private final String map;
        private final byte[] key;

        Request(String domain, String map, byte[] key) {
            this.domain = domain;
            this.map = map;
            this.key = key;
        }

        public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
            xdr.xdrEncodeString(domain);
            if (map != null) {
                xdr.xdrEncodeString(map);
            }
            if (key != null) {
                xdr.xdrEncodeDynamicOpaque(key);
            }
        }

        public void xdrDecode(XdrDecodingStream xdr) {
        }
    }

    private abstract static class Reply implements XdrAble {
        public void xdrEncode(XdrEncodingStream xdr) {
        }
    }
}
