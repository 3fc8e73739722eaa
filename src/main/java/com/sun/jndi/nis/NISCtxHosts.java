package com.sun.jndi.nis;

import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
  * NISCtxHosts implements the NIS hosts.byname map,
  * which contains entries of the form:
  *
  * address name1 name2 name3 # comment
  *
  * This class defines the list of attributes which map from the NIS key
  * and value pair.
  */
final class NISCtxHosts extends NISCtx {
        private static final String addrMapname = "hosts.byaddr";
        /**
         * Index 0 is the key/address, 1 the first name, 2 all names, and 3 the comment. getEntry,
         * getEntryName and the primary/secondary lookups all rely on these positions.
         */
        private static final String hostsAttrIds[] = {
                "ipHostNumber",         // address (key)
                "dc",                   // first-name (value)
                "cn",                   // string of names (value)
                "description",          // comment (value)
        };

        /**
          * Sets up the schema for the context.
          * The object classes and its superior object classes are
          * assigned here.
          */
        NISCtxHosts() {
                super.objectclass.add("ipHost");
        }

        /**
          * Overrides the inherited method by tokenizing on whitespace and #.
          * Puts the address into "ipHostNumber", the first name into "dc",
          * all names into "cn" and the comment into "description".
          */
        public Attributes getAttributesFromEntry(String key, String entry,
                String[] ids) throws NamingException {

            boolean matchOnAll = (ids == null);

            Attributes attrs = new BasicAttributes(true);

            // An empty ids returns before any parsing.
            if (!matchOnAll && (ids.length < 1))
                // user didn't want any id values
                return attrs;

            // The fields are split on whitespace: address, first name, aliases, then an optional
            // '#' comment.
            StringTokenizer fields = new StringTokenizer(entry);
            String name;

            // Deal with first attribute
            if (fields.hasMoreElements()) {
                name = fields.nextToken();
                if (matchOnAll || (findId(ids, hostsAttrIds[0]) >= 0)) {
                    if (name.indexOf(',') >= 0) {
                        Attribute multi =  // handle multiple hosts
                            new BasicAttribute(hostsAttrIds[0]);
                        StringTokenizer addrs = new StringTokenizer(name, ",");
                        while (addrs.hasMoreElements()) {
                            multi.add(addrs.nextElement());
                        }
                        attrs.put(multi); // put them all
                    } else {
                        attrs.put(hostsAttrIds[0], name); // host
                    }
                }
            }

            // Deal with host names
            Attribute hosts = new BasicAttribute(hostsAttrIds[2]);

            // put first name (could be a fully qualified host name)
            if (fields.hasMoreElements()) {
                // The first name goes into both dc and the cn list.
                String cname = fields.nextToken();
                hosts.add(cname);
                if (matchOnAll || (findId(ids, hostsAttrIds[1]) >= 0)) {
                    attrs.put(hostsAttrIds[1], cname); // first-name
                }
            }

            // collect all names or quit when '#' is reached
            // put string of names
            while (fields.hasMoreElements()) {
                String name1 = fields.nextToken();
                // StringTokenizer never returns empty tokens, so charAt(0) is safe. Any token
                // starting with '#' ends the name list.
                if (name1.charAt(0) == '#') {
                    // The comment starts right after the '#', which may be glued to its first word.
                    String comment = name1.substring(1);
                    if (fields.hasMoreElements()) {
                        // Switching the delimiter to newline takes the rest of the line, inner
                        // spaces included, as one comment.
                        comment += fields.nextToken("\n");
                    }
                    comment = comment.trim();
                    // A blank comment is dropped rather than stored as an empty string.
                    if (comment.length() > 0 &&
                       (matchOnAll || (findId(ids, hostsAttrIds[3]) >= 0))) {
                        attrs.put(hostsAttrIds[3], comment); // comment
                    }
                    break;
                }
                hosts.add(name1);
            }
            // cn is added only when at least one name was found.
            if (hosts.size() > 0 &&
                (matchOnAll ||  (findId(ids, hostsAttrIds[2]) >= 0))) {
                attrs.put(hosts);
            }

            // the rest
            if (matchOnAll || (findId(ids, "nisMapEntry") >= 0))
                attrs.put("nisMapEntry", entry);

            if (matchOnAll || (findId(ids, "nisMapName") >= 0))
                attrs.put("nisMapName", realMapname);

            if (matchOnAll || (findId(ids, "objectClass") >= 0))
                attrs.put(objectclass);

            return attrs;
        }

        /**
          * If the attrIds asks for the comment,
          * obtains the entry from the hosts.byaddr map.
          */
        protected String getEntry(NISMap map, String key, String[] attrIds)
            throws NamingException {

                // find the entry with the given name
                String entry = map.getEntry(key);

                // check if attrIds == null (all attrs) or includes "description"
                boolean doAddrMap =
                    (attrIds == null) ||
                    (findId(attrIds, hostsAttrIds[3]) >= 0);

                // Only callers that want the description pay for the second lookup in
                // hosts.byaddr.
                if (!doAddrMap)
                        return entry;

                // pick up the address
                try {
                    // Any exception here, including NoSuchElementException for an empty entry,
                    // falls back to the by-name entry. The whole first field, commas included, is
                    // used as the address key.
                    StringTokenizer fields = new StringTokenizer(entry);
                    String addr = fields.nextToken();

                    // get the entry with the addr key in the hosts.byaddr map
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
                return hostsAttrIds[1];
        }
        protected String[] getIDs() {
            return hostsAttrIds;
        }

        /**
          * Returns the primary attribute (cn)  from attrs.
          */
        protected Attribute getPrimaryAttribute(Attributes attrs) {
            if (attrs == null)
                return null;

            // look for cn first, then first-name
            Attribute a = attrs.get(hostsAttrIds[2]);
            // cn, the full list of names, is preferred, and dc is used only when cn is absent.
            return (a != null) ? a : attrs.get(hostsAttrIds[1]);
        }

        /**
          * Returns the secondary attribute (addr)  from attrs.
          */
        protected Attribute getSecondaryAttribute(Attributes attrs) {
                    if (attrs != null)
                            return attrs.get(hostsAttrIds[0]);
                    else return null;
        }

        /**
          @return Non-null name of the hosts map ordered by address.
        */
        protected String getSecondaryMapname() {
                return addrMapname;
        }

        protected void initMapname(String nmap) {
                // Both names are fixed to hosts.byname, whatever nmap was passed.
                this.mapname = this.realMapname = "hosts.byname";
        }
}
