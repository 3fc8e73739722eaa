package com.sun.jndi.nis;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;

/**
  * NISCtxGroup implements the NIS group.byname map,
  * which contains entries of the form:
  *
  * group:password:gid:list,of,userids
  *
  * This class defines the list of attributes which map from the NIS key
  * and value pair. This corresponds to the posixGroup schema in rfc2307.
  */
final class NISCtxGroup extends NISCtx {
        private static final String gidMapname = "group.bygid";
        /**
         * Index 1 is the password, index 2 the gid read by getSecondaryAttribute, and index 3 the
         * comma-joined member list.
         */
        private static final String groupAttrIds[] = {
                "cn",                   // name (key)
                "userPassword",         // password (value)
                "gidNumber",            // gid
                "memberUid",            // list of userids
        };

        /**
          * Sets up the schema for the context.
          * The object classes and its superior object classes are
          * assigned here.
          */
        NISCtxGroup() {
                super.objectclass.add("posixGroup");
        }

        /**
          * Gets an attribute from the NIS map entry. In addition, it maps
          * the password value into one that uses the "{crypt}" prefix.
          *
          * The comma-separated list of userids is split into separate
          * values of the memberUid attribute.
          */
        public Attributes getAttributesFromEntry(String key, String entry,
                String[] ids) throws NamingException {

            Attributes attrs =  super.getAttributesFromEntry(key, entry, ids);
            Attribute userpass;

            // The password value is replaced by the UTF-8 bytes of "{crypt}" plus the stored text,
            // so "ab12" becomes the bytes of "{crypt}ab12". The value changes from String to
            // byte[].
            if (attrs != null &&
                (userpass = attrs.get(groupAttrIds[1])) != null) {
                String pwd = (String) userpass.get();

                try {
                    pwd = "{crypt}" + pwd;
                    byte[] pwdbytes = pwd.getBytes("UTF8");
                    // Clearing first leaves the prefixed bytes as the only value.
                    userpass.clear();
                    userpass.add(pwdbytes);

                } catch (UnsupportedEncodingException e) {
                    // getBytes throws before clear runs, so on failure the attribute keeps its
                    // original string value.
                    e.printStackTrace();
                }
            }

            // handle multiple userids
            Attribute userids = attrs.get(groupAttrIds[3]);
            // memberUid was not requested or not produced, so there is nothing to split.
            if (userids == null) {
                return attrs;
            }

            String useridStr = (String) userids.get();
            // The single comma-joined value becomes one value per userid: "ann,bob" gives two. An
            // empty list still puts a memberUid with no values.
            userids = new BasicAttribute(groupAttrIds[3]);
            StringTokenizer tokens = new StringTokenizer(useridStr, ",");
            while (tokens.hasMoreElements()) {
                userids.add(tokens.nextElement());
            }
            attrs.put(userids);
            return attrs;
        }

        /**
          * Returns the entry name to be used as the attribute used for naming.
          */
        protected String getEntryName() {
                return groupAttrIds[0];
        }

        /**
          * Overrides the method from superclass, which expects entry
          * name and value to be separated by whitespace. NISCtxGroup
          * uses ':' to separate.
          */
        protected String getEntrySeparator() {
                // Entries are split on ':', as in group:password:gid:members.
                return ":";
        }

        protected String[] getIDs() {
            return groupAttrIds;
        }

        /**
          * Returns the secondary attribute (gid)  from attrs.
          */
        protected Attribute getSecondaryAttribute(Attributes attrs) {
                    if (attrs != null)
                            return attrs.get(groupAttrIds[2]);
                    else return null;
        }

        /**
          @return Non-null name of the group map ordered by gid.
        */
        protected String getSecondaryMapname() {
                return gidMapname;
        }

        protected void initMapname(String nmap) {
                // Both names are fixed to group.byname, whatever nmap was passed.
                this.mapname = this.realMapname = "group.byname";
        }
}
