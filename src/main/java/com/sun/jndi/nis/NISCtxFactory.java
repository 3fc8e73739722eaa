package com.sun.jndi.nis;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
  * NISCtxFactory creates the NIS initial context and the map-specific
  * NIS contexts.
  */
public class NISCtxFactory implements InitialContextFactory {

        /**
          * Creates the NIS initial context.
          *
          * @param environment environment properties used in creating the context.
          */
        public Context getInitialContext(Hashtable environment)
                throws NamingException {
                return new NISInitCtx(environment);
        }

        /**
          * Creates a NIS context for a domain/host, with an initial set of
          * environment properties.
          *
          * Use reflection to instantiate the appropriate subclass of NISCtx,
          * falling back on the base NISCtx if a specific match is not found.
          *
          * @param domain NIS domain name
          * @param host name of NIS server
          * @param nmap NIS map name
          * @param env environment properties
          */
        static NISCtx getNISCtxInstance(String domain, String host, String nmap,
                                        Hashtable env)
                throws NamingException {
            // The class name is derived from the map name: "hosts.byname" becomes "Hosts.byname",
            // then "Hosts", then "com.sun.jndi.nis.NISCtxHosts". nmap must be non-empty, or
            // charAt(0) throws.
            String className =
                Character.toUpperCase(nmap.charAt(0)) + nmap.substring(1);
            int dot = className.indexOf('.');
            if (dot >= 0) {
                className = className.substring(0, dot); // strip off ".byXXX"
            }
            className = "com.sun.jndi.nis.NISCtx" + className;

            try {
                // The subclass is built through its no-argument constructor, and init then
                // supplies domain, host, map and environment.
                NISCtx ctx = (NISCtx)Class.forName(className).newInstance();
                ctx.init(domain, host, nmap, env);
                return ctx;
            } catch (ClassNotFoundException e) {
                // A map with no matching subclass gets the generic NISCtx. A NamingException from
                // init is not caught and propagates.
                return new NISCtx(domain, host, nmap, env);
            } catch (InstantiationException e) {
                return new NISCtx(domain, host, nmap, env);
            } catch (IllegalAccessException e) {
                return new NISCtx(domain, host, nmap, env);
            }
        }
}
