package com.sun.jndi.nis;

import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
  * NISCtxNetworks implements the NIS networks.byname map,
  * which contains entries of the form:
  *
  * name address ... # comment
  *
  * This class defines the list of attributes which map from the NIS key
  * and value pair.
  */
final class NISCtxNetworks extends NISCtx {
        private static final String addrMapname = "networks.byaddr";
        /**
         * Index 0 is the naming attribute, 1 the address read by getSecondaryAttribute, and 2 the
         * comment checked by getEntry.
         */
        private static final String networksAttrIds[] = {
                "dc",                   // first-name (value) (RDN)
                "ipNetworkNumber",      // address
                "description",          // comment (value)
        };

        /**
          * Sets up the schema for the context.
          * The object classes and its superior object classes are
          * assigned here.
          */
        NISCtxNetworks() {
                super.objectclass.add("ipNetwork");
        }

        /**
          * Overrides the inherited method by turning comment into an attribute.
          */
        public Attributes getAttributesFromEntry(String key, String entry,
                String[] ids) throws NamingException {
            Attributes attrs = super.getAttributesFromEntry(key, entry, ids);
            return fixDescription(attrs);
        }

        /**
          * If the attrIds asks for the comment,
          * obtains the entry from the networks.byaddr map.
          */
        protected String getEntry(NISMap map, String key, String[] attrIds)
            throws NamingException {

                // find the entry with the given name
                String entry = map.getEntry(key);

                // check if attrIds == null (all attrs) or includes "description"
                boolean doAddrMap =
                    (attrIds == null) ||
                    (findId(attrIds, networksAttrIds[2]) >= 0);

                // Only callers that want the description trigger the lookup in networks.byaddr.
                if (!doAddrMap)
                        return entry;

                // pick up the address
                try {
                    // Any exception, including NoSuchElementException when the entry has fewer
                    // than two tokens, falls back to the by-name entry.
                    StringTokenizer fields = new StringTokenizer(entry);
                    // The layout is "name address ...", so the second token is the address used as
                    // the networks.byaddr key.
                    fields.nextToken(); // name
                    String addr = fields.nextToken();

                    // get the entry with the addr key in the networks.byaddr map
                    NISMap addrMap =
                        new NISMap(domainName, hostName, getSecondaryMapname());
                    return addrMap.getEntry(addr);
                } catch (Exception e) {
                    // if unsuccessful, just return entry
                    return entry;
                }
        }

        /**
          * Returns the entry name to be used as the attribute used for naming.
          */
        protected String getEntryName() {
                // dc, the first name, is the naming attribute.
                return networksAttrIds[0];
        }

        protected String[] getIDs() {
            return networksAttrIds;
        }

        /**
          * Returns the primary attribute (dc or cn)  from attrs.
          */
        protected Attribute getPrimaryAttribute(Attributes attrs) {
            if (attrs == null)
                return null;

            // look for first-word then cn
            Attribute a = attrs.get(networksAttrIds[0]);
            // dc is preferred, with cn as the fallback.
            return (a != null) ? a : attrs.get("cn");
        }

        /**
          * Returns the secondary attribute (addr)  from attrs.
          */
        protected Attribute getSecondaryAttribute(Attributes attrs) {
                    // A null attrs gives null instead of throwing.
                    if (attrs != null)
                            return attrs.get(networksAttrIds[1]);
                    else return null;
        }

        /**
          @return Non-null name of the networks map ordered by address.
        */
        protected String getSecondaryMapname() {
                return addrMapname;
        }

        protected void initMapname(String nmap) {
                // Both names are fixed to networks.byname, whatever nmap was passed.
                this.mapname = this.realMapname = "networks.byname";
        }
}
