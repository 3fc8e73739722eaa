package com.sun.jndi.nis;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
  * NISCtxEthers implements the NIS ethers.byname map,
  * which contains entries of the form:
  *
  * macaddr: name
  *
  * This class defines the list of attributes which map from the NIS key
  * and value pair.
  */
final class NISCtxEthers extends NISCtx {
        /**
         * This map is keyed by MAC address and is named through getSecondaryMapname.
         */
        private static final String addrMapname = "ethers.byaddr";
        /**
         * Index 0 is read by getSecondaryAttribute and index 1 by getEntryName, so reordering
         * changes both.
         */
        private static final String ethersAttrIds[] = {
                "macAddress",   // MAC address
                "cn",           // canonical name = host name
                "description",  // description
        };

        /**
          * Sets up the schema for the context.
          * The object classes and its superior object classes are
          * assigned here.
          */
        NISCtxEthers() {
                super.objectclass.add("ieee802Device");
        }

        /**
          * Returns the entry name to be used as the attribute used for naming.
          */
        protected String getEntryName() {
                return ethersAttrIds[1];
        }

        protected String[] getIDs() {
            return ethersAttrIds;
        }

        /**
          * Returns the secondary attribute (MAC address)  from attrs.
          */
        protected Attribute getSecondaryAttribute(Attributes attrs) {
                    // A null attrs gives null instead of throwing.
                    if (attrs != null)
                        return attrs.get(ethersAttrIds[0]);
                    else return null;
        }

        /**
          @return Non-null name of the ethers map ordered by MAC address.
        */
        protected String getSecondaryMapname() {
                return addrMapname;
        }

        protected void initMapname(String nmap) {
                // Both names are fixed to ethers.byname, whatever nmap was passed.
                this.mapname = this.realMapname = "ethers.byname";
        }
}
