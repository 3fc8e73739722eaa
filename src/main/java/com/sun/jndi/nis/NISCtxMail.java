package com.sun.jndi.nis;

import com.sun.jndi.toolkit.ctx.Continuation;
import com.sun.jndi.toolkit.dir.ContainmentFilter;
import com.sun.jndi.toolkit.dir.SearchFilter;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;
import javax.naming.spi.DirectoryManager;

/**
  * NISCtxMail implements the NIS mail.aliases map,
  * which contains entries of the form:
  *
  * alias: address
  *
  * This class defines the list of attributes which map from the NIS key
  * and value pair.
  */
final class NISCtxMail extends NISCtx {
        private static final boolean debug = false;

        private static final String addrMapname = "mail.byaddr";
        /**
         * Only the value-side attributes are listed. The alias key is cn, kept apart in
         * aliasAttrId.
         */
        private static final String mailAttrIds[] = {
                "mail",                 // actual value (value)
                "description",          // comment (value)
        };

        private static final String aliasAttrId = "cn"; // common name (key)

        /**
         * While false, every key sent to the map gets a trailing zero byte. It becomes true only
         * when the environment property NULLSWITCH equals "nonull".
         */
        private boolean nonull = false; // keys are null-terminated unless set
        private static final String NULLSWITCH = // switches off null termination
                "com.sun.jndi.nis.mailaliases";

        /**
          * Sets up the schema for the context.
          * The object classes and its superior object classes are
          * assigned here.
          */
        NISCtxMail() {
                super.objectclass.add("rfc822MailGroup");
        }

        /**
          * Override inherited because there's no "naming" attribute and
          * so entry name must be explicitly set as cn attribute.
          * Also look for null terminator in byte matches key.
          */
        protected Attributes c_getAttributes(Name name, String[] attrIds,
            Continuation cont) throws NamingException {

            // An empty name means the context itself, whose map-level attributes are returned.
            if (name.isEmpty()) {
                // asking for virtual attributes of our context
                cont.setSuccess();
                return getMapAttributes(attrIds);
            }
            else {

                NISMap nismap = getNISMap();

                String nonEmptyName = name.toString();
                // The lookup key is the byte form from getNullTerminated, but cn keeps the plain
                // name without the zero byte.
                String entry = nismap.getEntry(getNullTerminated(nonEmptyName));
                Attributes attrs = getAttributesFromEntry(nonEmptyName, entry, attrIds);
                cont.setSuccess();
                return attrs;
            }
        }

        /**
          * Override inherited because there's no deeper naming context.
          * Also look for null terminator in byte matches key.
          */
        protected Object c_lookup(Name name, Continuation cont)
            throws NamingException {

            NISMap nismap;

            if (name.isEmpty()) {
                // asking for lookup of our context
                cont.setSuccess();
                // An empty name looks up this context itself.
                return this;
            } else {
                nismap = getNISMap();
            }

            String nonEmptyName = name.toString();

            String entry = nismap.getEntry(getNullTerminated(nonEmptyName));
            cont.setSuccess();
            NISObject obj =
                new NISObject(this, nonEmptyName, entry, environment);

            try {
                // Get attributes
                Attributes attrs =
                    getAttributesFromEntry(nonEmptyName, entry, null);

                // Object factories receive every attribute, because ids is null.
                return DirectoryManager.getObjectInstance
                    (obj, name, this, environment, attrs);

            } catch (NamingException ne) {
                throw cont.fillInException(ne);
            } catch (Exception e) {
                // Non-naming exceptions from a factory are wrapped with the cause kept, so callers
                // only ever see NamingException.
                NamingException ne = new
                    NamingException("problem generating object using " +
                                    "object factory");
                ne.setRootCause(e);
                throw cont.fillInException(ne);
            }
        }

        /**
          * Special-case searches for which we have some supporting maps.
          * Otherwise, just pass on to superclass to use generic
          * traversal mechanism.
          */
        protected NamingEnumeration c_search(Name name, Attributes matchingAttrs,
            String[] attrIds, Continuation cont)
            throws NamingException {

            if (name.isEmpty()) {
                // Optimizations to only get keys that we need.
                // Two: cn and mail

                matchingAttrs = makeCaseIgnore(matchingAttrs);

                Attribute cn;
                // cn is tried before mail. If both are given, the lookup goes by cn and mail is
                // checked only by the containment filter.
                if ((cn = matchingAttrs.get(aliasAttrId)) != null) {
                    // cn:  search by alias/key

                    NISMap nismap = getNISMap();
                    NamingEnumeration results;
                    // Only the first cn value is used as the key.
                    String word = (String) cn.get(); // single value

                    // find match and do further filtering
                    try {
                        // Any NamingException from the lookup or attribute building gives an empty
                        // result rather than an error.
                        String entry = nismap.getEntry(getNullTerminated(word));
                        Attributes attrs =
                            getAttributesFromEntry(word, entry, null);
                        // A key hit must still satisfy every other requested attribute.
                        if (!ContainmentFilter.contains(attrs, matchingAttrs)) {
                            return new NISCtx.SearchEnumerationImpl();
                        }
                        results = new NISCtx.SearchEnumerationImpl(
                            new SearchResult(word, null,
                                SearchFilter.selectAttributes(attrs, attrIds)));
                    } catch (NamingException e) {
                        // treat as no match
                        results = new NISCtx.SearchEnumerationImpl();
                    }
                    return results;
                } else if ((cn = matchingAttrs.get(mailAttrIds[0])) != null) {
                    // mail:  go in reverse by using actual value as key
                    NamingEnumeration results;
                    // The reverse map is keyed by address and holds the alias, so a mail search
                    // needs no scan.
                    NISMap map = new NISMap(domainName, hostName, addrMapname);
                    String word = (String) cn.get(); // single value

                    // find match and do further filtering
                    try {
                        // The attributes below are built by hand from the reverse hit. nisMapEntry
                        // is synthesized as "alias address" rather than read from mail.aliases.
                        String alias = map.getEntry(getNullTerminated(word));

                        // composite name-value pair; split into attrs
                        Attributes attrs = new BasicAttributes(true);

                        // mail attribute
                        attrs.put(cn);

                        // alias attribute
                        attrs.put(aliasAttrId, alias); // cn

                        // objectClass
                        attrs.put(objectclass);

                        // nisMapName attribute
                        attrs.put("nisMapName", mapname);

                        // nisMapEntry attribute
                        attrs.put("nisMapEntry", alias + " " + word);

                        if (!ContainmentFilter.contains(attrs, matchingAttrs)) {
                            return new NISCtx.SearchEnumerationImpl();
                        }
                        results = new NISCtx.SearchEnumerationImpl(
                            new SearchResult(alias, null,
                              SearchFilter.selectAttributes(attrs, attrIds)));
                    } catch (NamingException e) {
                        // treat as no match
                        results = new NISCtx.SearchEnumerationImpl();
                    }
                    return results;
                }
            }
            // default will handle other cases
            return super.c_search(name, matchingAttrs, attrIds, cont);
        }

        /**
          * Gets an attribute from the NIS map entry. In addition, it maps
          * the alias into the 'cn' attribute and the actual addresses
          * into the 'mail' attribute.
          */
        public Attributes getAttributesFromEntry(String key, String entry,
                String ids[]) throws NamingException {

            Attributes attrs = new BasicAttributes(true);

            boolean matchOnAll = (ids == null);

            if (!matchOnAll && (ids.length < 1))
                // user didn't want any id values
                return attrs;

            boolean checkAddr = matchOnAll ||
                (findId(ids, mailAttrIds[0]) >= 0);
            boolean checkComment = matchOnAll ||
                (findId(ids, mailAttrIds[1]) >= 0);

            if (checkAddr || checkComment) {
                // Because delimiters are returned as tokens, a '#' glued to text is still seen.
                // "a@x,b@y #list" gives mail a@x and b@y, and description "list".
                StringTokenizer fields =
                    new StringTokenizer(entry, ",\t #", true);

                Attribute addrs =  // might need all addrs
                    new BasicAttribute(mailAttrIds[0]);

                // need to deal with addrs and at most one comment
                String name;
                while (fields.hasMoreElements()) {
                    name = fields.nextToken();
                    if (name.equals("#")) {
                        if (checkComment && fields.hasMoreElements()) {
                            // The rest of the line is the comment. The loop breaks right after, so
                            // the changed delimiter set is never reused.
                            String comment = fields.nextToken("\n").trim();
                            if (comment.length() > 0) {
                                attrs.put(mailAttrIds[1], comment); // comment
                            }
                        }
                        break; // quit the loop
                    } else if (name.equals(" ") ||
                               name.equals("\t") ||
                               name.equals(",")) {
                        // skip whitespace & ,
                    } else {
                        // address
                        addrs.add(name);
                    }
                }

                // When only description was asked for, the addresses are parsed but not stored.
                if (checkAddr && addrs.size() > 0) {
                    attrs.put(addrs);
                }
            }

            // Handle common name
            if (matchOnAll || (findId(ids, aliasAttrId) >= 0))
                attrs.put(aliasAttrId, key);

            if (matchOnAll || (findId(ids, "nisMapEntry") >= 0))
                attrs.put("nisMapEntry", entry);

            if (matchOnAll || (findId(ids, "nisMapName") >= 0))
                attrs.put("nisMapName", realMapname);

            if (matchOnAll || (findId(ids, "objectClass") >= 0))
                attrs.put(objectclass);

            return attrs;
        }

        protected String[] getIDs() {
            return mailAttrIds;
        }

        /**
         * Returns the UTF-8 bytes of str, plus one zero byte unless nonull is set: "root" gives 5
         * bytes ending in 0.
         */
        private byte[] getNullTerminated(String str) {

            byte[] strbytes = null;

            // handles null termination for key
            try {
                strbytes = str.getBytes("UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (nonull)  return strbytes;

            int len = strbytes.length;
            byte[] terminated = new byte[len+1];
            System.arraycopy(strbytes, 0, terminated, 0, len);

            // assign value of 0
            terminated[len] =  0;

            return terminated;
        }

        /**
          * There is no primary attribute for a mail alias context.
          * @return null
          */
        protected Attribute getPrimaryAttribute(Attributes attrs) {
            // Mail entries have no primary attribute, so this always returns null.
            return null;
        }

        void init(String domainName, String hostName, String nmap, 
                Hashtable env) throws NamingException {
                super.init(domainName, hostName, nmap, env);
                if (env != null) {
                    // Only the exact value "nonull" switches termination off. Any other value, or
                    // no value, leaves keys null-terminated.
                    nonull = "nonull".equals(environment.get(NULLSWITCH));
                }
        }

        protected void initMapname(String nmap) {
                // Both names are fixed to mail.aliases, whatever nmap was passed.
                this.mapname = this.realMapname = "mail.aliases";
        }
}
