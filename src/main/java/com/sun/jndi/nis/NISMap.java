package com.sun.jndi.nis;

import com.sun.jndi.internal.onc.yp.service2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
  * NISMap reads one NIS map of a domain from a NIS server: the value of
  * a key, or all of its entries. Keys and values that end in a zero
  * byte, as sendmail writes them, come back without it.
  */
class NISMap {
        private final String domain;
        private final String host;
        private final String mapname;

        NISMap(String domain, String host, String mapname) {
                this.domain = domain;
                this.host = host;
                this.mapname = mapname;
        }

        /**
          * Returns the value of a key.
          *
          * @exception NameNotFoundException if the map lacks the key
          */
        String getEntry(String key) throws NamingException {
                return getEntry(key.getBytes(StandardCharsets.UTF_8));
        }

        String getEntry(byte[] key) throws NamingException {
                byte[] value;
                try {
                    value = service2.ypproc_match(host, domain, mapname, key);
                } catch (IOException e) {
                    throw failure(e);
                }
                if (value == null) {
                    throw new NameNotFoundException(toString(key) + " not found in " +
                                                    mapname);
                }
                return toString(value);
        }

        /**
          * Returns all entries of the map, value by key.
          */
        Hashtable getAllEntries() throws NamingException {
                Vector entries;
                try {
                    entries = service2.ypproc_all(host, domain, mapname);
                } catch (IOException e) {
                    throw failure(e);
                }
                Hashtable all = new Hashtable(entries.size() * 2 + 1);
                for (int i = 0; i < entries.size(); i++) {
                    byte[][] entry = (byte[][]) entries.elementAt(i);
                    all.put(toString(entry[0]), toString(entry[1]));
                }
                return all;
        }

        /**
          * Returns the names of the maps of a domain.
          */
        static String[] getMapNames(String domain, String host)
                throws NamingException {
                try {
                    return service2.ypproc_maplist(host, domain);
                } catch (IOException e) {
                    throw failure(e);
                }
        }

        private static NamingException failure(IOException e) {
                NamingException ne = new NamingException(e.getMessage());
                ne.setRootCause(e);
                return ne;
        }

        private static String toString(byte[] bytes) {
                int len = bytes.length;
                if (len > 0 && bytes[len - 1] == 0) {
                    len--;
                }
                return new String(bytes, 0, len, StandardCharsets.UTF_8);
        }
}
