package com.sun.jndi.nis;

import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
  * NISCtxBootparams implements the NIS bootparams map,
  * which contains entries of the form:
  *
  * host: param1=value1\tparam2=value2\t...
  *
  * This class defines the list of attributes which map from the NIS key
  * and value pair.
  */
final class NISCtxBootparams extends NISCtx {
        /**
         * Order matters: index 0 (cn) is filled from the key and index 1 (bootParameter) from the
         * entry tokens. getIDs hands out this same array.
         */
        private static final String bootparamsAttrIds[] = {
                "cn",                   // canonical name = host name
                "bootParameter",        // zero or more params using whitespace as sep
        };

        /**
          * Sets up the schema for the context.
          * The object classes and its superior object classes are
          * assigned here.
          */
        NISCtxBootparams() {
                super.objectclass.add("bootableDevice");
        }

        /**
          * Overrides the inherited method by tokenizing the entry on
          * whitespace into boot parameters.
          */
        public Attributes getAttributesFromEntry(String key, String entry,
                String ids[]) throws NamingException {
            // Passing true makes attribute ids case-insensitive, so "CN" and "cn" name the same
            // attribute.
            Attributes attrs = new BasicAttributes(true);
            boolean matchOnAll = (ids == null);
            // A null ids asks for every attribute. An empty array asks for none, so an empty set
            // is returned.
            if (matchOnAll || (ids.length > 0)) {
                if (matchOnAll|| (findId(ids, bootparamsAttrIds[0]) >= 0)) {
                    attrs.put(bootparamsAttrIds[0], key); // CN
                }
                if (matchOnAll ||(findId(ids, bootparamsAttrIds[1]) >= 0)) {
                    // tokenize entry to get bootParameter attribute
                    StringTokenizer tokens = new StringTokenizer(entry); // whitespace sep
                    Attribute bootTokens =
                        new BasicAttribute(bootparamsAttrIds[1]);
                    // Each whitespace-separated token becomes one value, so "root=a:/x swap=a:/y"
                    // gives two bootParameter values.
                    while (tokens.hasMoreElements()) {
                            bootTokens.add(tokens.nextElement());
                    }
                    // An empty or all-whitespace entry adds no bootParameter attribute, rather
                    // than one with no values.
                    if (bootTokens.size() > 0)
                        attrs.put(bootTokens);
                }
                // the rest
                if (matchOnAll || (findId(ids, "nisMapEntry") >= 0))
                    attrs.put("nisMapEntry", entry);

                if (matchOnAll || (findId(ids, "nisMapName") >= 0))
                    attrs.put("nisMapName", realMapname);

                if (matchOnAll || (findId(ids, "objectClass") >= 0))
                    attrs.put(objectclass);
            }
            return attrs;
        }

        protected String[] getIDs() {
            return bootparamsAttrIds;
        }

        protected void initMapname(String nmap) {
                // Both names are fixed to bootparams, whatever nmap was passed.
                this.mapname = this.realMapname = "bootparams";
        }
}
