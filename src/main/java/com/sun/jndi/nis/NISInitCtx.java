package com.sun.jndi.nis;

import com.sun.jndi.toolkit.ctx.Continuation;
import com.sun.jndi.toolkit.ctx.HeadTail;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
  * NISInitCtx is the context of a NIS domain, named by the provider URL
  * nis://server/domain, or nis:///domain where the local ypbind names the
  * server. Its names are the domain's maps, each bound to its map context.
  */
class NISInitCtx extends NISCtx {
        private static final String URL_PREFIX = "nis://";
        // How long to wait for ypbind to name a server, in milliseconds.
        private static final long BIND_TIMEOUT = 10000;

        NISInitCtx(Hashtable env) throws NamingException {
                String url = (env == null) ? null : (String) env.get(Context.PROVIDER_URL);
                int slash = (url == null || !url.startsWith(URL_PREFIX)) ? -1 :
                    url.indexOf('/', URL_PREFIX.length());
                if (slash < 0) {
                        throw new ConfigurationException(
                            "provider URL must be nis://server/domain: " + url);
                }
                String domain = url.substring(slash + 1);
                String host = url.substring(URL_PREFIX.length(), slash);
                init(domain, (host.length() > 0) ? host : findServer(domain), "", env);
        }

        // Asks ypbind, through a BCThread, which server serves the domain.
        private static String findServer(String domain) throws NamingException {
                BCThread bc = new BCThread(domain);
                bc.setDaemon(true);
                bc.start();
                try {
                        bc.join(BIND_TIMEOUT);
                } catch (InterruptedException e) {
                        // no server then
                }
                String server = bc.getServer();
                if (server == null) {
                        throw new NamingException("no NIS server found for domain " + domain);
                }
                return server;
        }

        /**
          * A map name alone goes on to the map's context as its empty name, so
          * that getAttributes, list or search of "passwd.byname" act on the map.
          */
        protected HeadTail p_resolveIntermediate(Name name, Continuation cont)
            throws NamingException {
                HeadTail p = super.p_resolveIntermediate(name, cont);
                if (p.getStatus() == TERMINAL_COMPONENT && !p.getHead().isEmpty()) {
                        cont.setContinue(c_lookup(p.getHead(), cont), p.getHead(), this);
                        p.setStatus(USE_CONTINUATION);
                }
                return p;
        }

        protected Object c_lookup(Name name, Continuation cont)
            throws NamingException {
                if (name.isEmpty()) {
                        cont.setSuccess();
                        return this;
                }
                NISCtx ctx = NISCtxFactory.getNISCtxInstance(domainName, hostName,
                    name.get(0), environment);
                if (!Arrays.asList(NISMap.getMapNames(domainName, hostName))
                    .contains(ctx.realMapname)) {
                        throw new NameNotFoundException("no map " + ctx.realMapname +
                            " in domain " + domainName);
                }
                cont.setSuccess();
                return ctx;
        }

        protected NamingEnumeration c_list(Name name, Continuation cont)
            throws NamingException {
                return c_listBindings(name, cont);
        }

        protected NamingEnumeration c_listBindings(Name name, Continuation cont)
            throws NamingException {
                String[] maps = NISMap.getMapNames(domainName, hostName);
                Vector list = new Vector();
                for (int i = 0; i < maps.length; i++) {
                        list.addElement(new Binding(maps[i], NISCtxFactory
                            .getNISCtxInstance(domainName, hostName, maps[i], environment)));
                }
                cont.setSuccess();
                return new SearchEnumerationImpl(list);
        }
}
