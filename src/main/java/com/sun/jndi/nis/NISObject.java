package com.sun.jndi.nis;

import java.util.Hashtable;

/**
  * NISObject is the object bound to an entry of a NIS map: the entry's
  * text, with the context, name and environment it was read with.
  */
class NISObject {
        final NISCtx ctx;
        final String name;
        final String entry;
        final Hashtable env;

        NISObject(NISCtx ctx, String name, String entry, Hashtable env) {
                this.ctx = ctx;
                this.name = name;
                this.entry = entry;
                this.env = env;
        }

        /**
          * Returns the entry's text.
          */
        public String toString() {
                return entry;
        }
}
