package com.sun.jndi.nis;

import java.io.UnsupportedEncodingException;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
  * NISCtxPasswd implements the NIS passwd.byname map,
  * which contains entries of the form:
  *
  * name:passwd:uid:gid:full_name:home_dir:shell
  *
  * This class defines the list of attributes which map from the NIS key
  * and value pair. This corresponds to the posixAccount schema in rfc2307.
  */
final class NISCtxPasswd extends NISCtx {
        private static final String uidMapname = "passwd.byuid";
        /**
         * The order follows the colon-separated fields. Index 0 names entries, index 1 is
         * rewritten with "{crypt}", and index 2 is the secondary uidNumber.
         */
        private static final String passwdAttrIds[] = {
                "uid",                  // name (key)
                "userPassword",         // password (value)
                "uidNumber",            // uid
                "gidNumber",            // gid
                "gecos",                // full_name
                "homeDirectory",        // home_dir
                "loginShell",           // shell
        };

        /**
          * Sets up the schema for the context.
          * The object classes and its superior object classes are
          * assigned here.
          */
        NISCtxPasswd() {
                super.objectclass.add("posixAccount");
        }

        /**
          * Gets an attribute from the NIS map entry. In addition, it maps
          * the password value into one that uses the "{crypt}" prefix.
          */
        public Attributes getAttributesFromEntry(String key, String entry,
                String[] ids) throws NamingException {

            Attributes attrs =  super.getAttributesFromEntry(key, entry, ids);
            Attribute userpass;

            // The password value is replaced by the UTF-8 bytes of "{crypt}" plus the stored text,
            // so "x" becomes the bytes of "{crypt}x". The value changes from String to byte[].
            if (attrs != null &&
                (userpass = attrs.get(passwdAttrIds[1])) != null) {
                String pwd = (String) userpass.get();

                try {
                    pwd = "{crypt}" + pwd;
                    byte[] pwdbytes = pwd.getBytes("UTF8");
                    // Clearing first leaves the prefixed bytes as the only value.
                    userpass.clear();
                    userpass.add(pwdbytes);

                } catch (UnsupportedEncodingException e) {
                    // getBytes throws before clear runs, so on failure the original string value
                    // stays.
                    e.printStackTrace();
                }
            }

            return attrs;
        }

        /**
          * Returns the entry name to be used as the attribute used for naming.
          */
        protected String getEntryName() {
                return passwdAttrIds[0];
        }

        /**
          * Overrides the method from superclass, which expects entry
          * name and value to be separated by whitespace. NISCtxPasswd
          * uses ':' to separate.
          */
        protected String getEntrySeparator() {
                // Entries are split on ':', as in name:passwd:uid:gid:gecos:home:shell.
                return ":";
        }

        protected String[] getIDs() {
            return passwdAttrIds;
        }

        /**
          * Returns the primary attribute (uid or cn)  from attrs.
          */
        protected Attribute getPrimaryAttribute(Attributes attrs) {
            if (attrs == null)
                return null;

            // look for uid first, then cn
            Attribute a = attrs.get(passwdAttrIds[0]);
            // uid is preferred, with cn as the fallback.
            return (a != null) ? a : attrs.get("cn");
        }

        /**
          * Returns the secondary attribute (uidNumber) from attrs.
          */
        protected Attribute getSecondaryAttribute(Attributes attrs) {
                if (attrs != null)
                        return attrs.get(passwdAttrIds[2]);
                else return null;
        }
        /**
          @return Non-null name of the passwd map ordered by uid.
        */
        protected String getSecondaryMapname() {
                return uidMapname;
        }

        protected void initMapname(String nmap) {
                // Both names are fixed to passwd.byname, whatever nmap was passed.
                this.mapname = this.realMapname = "passwd.byname";
        }
}
