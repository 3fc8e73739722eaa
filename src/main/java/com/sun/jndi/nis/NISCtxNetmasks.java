package com.sun.jndi.nis;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
  * NISCtxNetmasks implements the NIS netmasks.byaddr map,
  * which contains entries of the form:
  *
  * network netmask
  *
  * This class defines the list of attributes which map from the NIS key
  * and value pair.
  */
final class NISCtxNetmasks extends NISCtx {
    /**
     * The key, ipNetworkNumber, is kept out of this array in netmasksAddrId, so getIDs lists only
     * the netmask and description.
     */
    private static final String netmasksAttrIds[] = {
        "ipNetmaskNumber",              // netmask (value)
        "description",                  // description
    };
    private static final String netmasksAddrId = "ipNetworkNumber"; // network (key)

    /**
      * Sets up the schema for the context.
      * The object classes and its superior object classes are
      * assigned here.
      */
    NISCtxNetmasks() {
            super.objectclass.add("ipNetwork");
    }

    /**
      * Overrides the inherited method by adding the key as the
      * ipNetworkNumber attribute.
      */
    public Attributes getAttributesFromEntry(String key, String entry,
        String ids[]) throws NamingException {

        Attributes a = super.getAttributesFromEntry(key, entry, ids);

        // The key is added as ipNetworkNumber when all attributes are wanted or it is named in
        // ids.
        if (ids == null || (findId(ids, netmasksAddrId) >= 0)) {
            a.put(netmasksAddrId, key);
        }

        return fixDescription(a);
    }

    protected String[] getIDs() {
        return netmasksAttrIds;
    }

    /**
      * Returns the primary attribute (ipNetworkNumber or cn) from attrs.
      */
    protected Attribute getPrimaryAttribute(Attributes attrs) {
        if (attrs == null)
            return null;

        // look for "ipNetworkNumber" first, then "cn"
        Attribute a = attrs.get(netmasksAddrId);
        // ipNetworkNumber is preferred, with cn as the fallback.
        return (a != null) ? a : attrs.get("cn");
    }

    protected void initMapname(String nmap) {
        // Both names are fixed to netmasks.byaddr, whatever nmap was passed.
        this.mapname = this.realMapname = "netmasks.byaddr";
    }
}
