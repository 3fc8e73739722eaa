/*
 * Serves one NIS map as a flat, read-only directory context whose names are the map's keys. Lookup
 * and getAttributes fetch one key's value through NISMap and split it into attributes with
 * getAttributesFromEntry. Subclasses shape that split by overriding the hooks getIDs,
 * getEntryName, getEntrySeparator and getEntry. list, listBindings and full searches read every
 * entry through getEntries, and c_search asks getPrimaryAttribute and getSecondaryAttribute
 * whether a keyed read can replace a scan. init must run before any operation, as it sets the
 * domain, host, map names and environment that the other methods read. Each bind, rename,
 * subcontext and modify operation throws OperationNotSupportedException.
 */
package com.sun.jndi.nis;

import com.sun.jndi.toolkit.ctx.ComponentDirContext;
import com.sun.jndi.toolkit.ctx.Continuation;
import com.sun.jndi.toolkit.dir.AttrFilter;
import com.sun.jndi.toolkit.dir.ContainmentFilter;
import com.sun.jndi.toolkit.dir.SearchFilter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.spi.DirectoryManager;

/**
  * NISCtx is the context of one NIS map of a domain. Each entry of the
  * map is named by its key; its value is split into fields, one for each
  * attribute id that getIDs lists, the last taking the rest of the value.
  * The subclasses, one for each kind of map, name those attributes and
  * override what their maps need. The context is read only.
  */
class NISCtx extends ComponentDirContext {
        /** The object classes of the map's entries. */
        BasicAttribute objectclass = new BasicAttribute("objectClass", "top");
        /**
         * Used by getNameInNamespace and in error messages, while realMapname is what NISMap reads
         * and what nisMapName reports; initMapname sets both to the same name unless a subclass
         * overrides it.
         */
        String mapname;                 // map name as given
        String realMapname;             // map name on the server
        String domainName;
        String hostName;
        /**
         * Private table set by init; addToEnvironment and removeFromEnvironment change it, and it
         * is passed to each NISObject and to the object factories.
         */
        Hashtable environment;

        /**
         * Leaves every field null, so a subclass using it must call init before the context is
         * used.
         */
        NISCtx() {
        }

        NISCtx(String domainName, String hostName, String nmap, Hashtable env)
                throws NamingException {
                init(domainName, hostName, nmap, env);
        }

        void init(String domainName, String hostName, String nmap,
                Hashtable env) throws NamingException {
                this.domainName = domainName;
                this.hostName = hostName;
                // Cloned so that later changes through addToEnvironment leave the caller's table
                // untouched; a null table becomes an empty one, so getEnvironment and the
                // factories get a table after init.
                environment = (env == null) ? new Hashtable(5) : (Hashtable) env.clone();
                initMapname(nmap);
        }

        protected void initMapname(String nmap) {
                // Hook for subclasses whose map on the server has a name other than the one given;
                // the base keeps both names equal.
                this.mapname = this.realMapname = nmap;
        }

        /**
          * Returns the attribute ids of the fields of an entry's value, in order.
          */
        protected String[] getIDs() {
                // With no field ids, an entry yields only its key as the naming attribute, plus
                // nisMapEntry, nisMapName and objectClass.
                return new String[0];
        }

        /**
          * Returns the attribute that names an entry. When no field holds it,
          * the entry's key does.
          */
        protected String getEntryName() {
                return "cn";
        }

        /**
          * Returns the separator of the fields of an entry's value: white space.
          * Any other separator keeps empty fields.
          */
        protected String getEntrySeparator() {
                // getAttributesFromEntry trims the separator, so any all-blank value selects the
                // split on runs of white space.
                return " ";
        }

        /**
          * Returns the attribute whose value is the key of the map.
          */
        protected Attribute getPrimaryAttribute(Attributes attrs) {
                // Because the base uses the naming attribute, a search for cn=x on the map reads
                // key x directly instead of scanning; null attrs give null.
                return (attrs == null) ? null : attrs.get(getEntryName());
        }

        /**
          * Returns the attribute whose value is the key of the secondary map.
          */
        protected Attribute getSecondaryAttribute(Attributes attrs) {
                // Null turns off the secondary lookup in c_search; a subclass that returns an
                // attribute here must also name a map in getSecondaryMapname, because c_search
                // opens that map whenever this is non-null.
                return null;
        }

        /**
          * Returns the name of the map keyed by the secondary attribute.
          */
        protected String getSecondaryMapname() {
                return null;
        }

        /**
          * Returns the value of key in map; attrIds are the attributes wanted of it.
          */
        protected String getEntry(NISMap map, String key, String[] attrIds)
            throws NamingException {
                // The base ignores attrIds and asks the server for the key; a missing key surfaces
                // as NameNotFoundException from NISMap.
                return map.getEntry(key);
        }

        /**
          * Returns the attributes of an entry named ids, or all of them when ids
          * is null.
          */
        public Attributes getAttributesFromEntry(String key, String entry,
                String[] ids) throws NamingException {

            Attributes attrs = new BasicAttributes(true);
            // Null ids means every attribute; the matchOnAll test comes first in each condition
            // below, so findId never receives a null array.
            boolean matchOnAll = (ids == null);

            // An empty, non-null ids array asks for nothing, so the empty set returns before the
            // entry is split.
            if (!matchOnAll && (ids.length < 1))
                // user didn't want any id values
                return attrs;

            String[] fieldIds = getIDs();
            String sep = getEntrySeparator();
            // The limit fieldIds.length makes the last field take the rest of the value: with two
            // ids and white space as separator, "a  b c" splits into "a" and "b c". A non-blank
            // separator is quoted, so with three ids and ':' the value "x::y" splits into "x", ""
            // and "y", keeping the empty field.
            String[] fields = entry.trim().split(sep.trim().length() == 0 ?
                "\\s+" : Pattern.quote(sep), fieldIds.length);
            // Ids beyond the last field get no attribute: the value "a" against three ids yields
            // only the first.
            for (int i = 0; i < fieldIds.length && i < fields.length; i++) {
                if (matchOnAll || (findId(ids, fieldIds[i]) >= 0))
                    attrs.put(fieldIds[i], fields[i]);
            }

            String naming = getEntryName();
            // The key stands in for the naming attribute only when no field id names it; findId
            // ignores case, so a field called "CN" also counts.
            if (findId(fieldIds, naming) < 0 &&
                (matchOnAll || (findId(ids, naming) >= 0)))
                attrs.put(naming, key);

            // nisMapEntry holds the raw value and nisMapName the server's map name; like
            // objectClass, they are added whatever getIDs returns, when requested or when ids is
            // null.
            if (matchOnAll || (findId(ids, "nisMapEntry") >= 0))
                attrs.put("nisMapEntry", entry);

            if (matchOnAll || (findId(ids, "nisMapName") >= 0))
                attrs.put("nisMapName", realMapname);

            if (matchOnAll || (findId(ids, "objectClass") >= 0))
                attrs.put(objectclass);

            return attrs;
        }

        /**
          * Returns the index of id in ids, ignoring case, or -1.
          */
        static int findId(String[] ids, String id) {
                // Linear, case-insensitive scan; ids must not be null.
                for (int i = 0; i < ids.length; i++) {
                        if (ids[i].equalsIgnoreCase(id))
                                return i;
                }
                return -1;
        }

        /**
          * Turns the field that holds the comment of an entry ("... # text")
          * into its description: the text after '#', or none.
          */
        Attributes fixDescription(Attributes attrs) throws NamingException {
                // Only the first value is read. For "x # some text" the description becomes "some
                // text"; for "x" or "x #" the attribute is removed, so no empty description
                // remains.
                Attribute desc = attrs.get("description");
                if (desc != null) {
                        String text = (String) desc.get();
                        int hash = text.indexOf('#');
                        String comment = (hash < 0) ? "" : text.substring(hash + 1).trim();
                        if (comment.length() > 0)
                                attrs.put("description", comment);
                        else
                                attrs.remove("description");
                }
                return attrs;
        }

        /**
          * Returns attrs with ids that ignore case.
          */
        Attributes makeCaseIgnore(Attributes attrs) throws NamingException {
                // A null attrs gives an empty set rather than null, so c_search can call
                // getPrimaryAttribute and build its filter without a null check.
                Attributes ci = new BasicAttributes(true);
                if (attrs != null) {
                        NamingEnumeration all = attrs.getAll();
                        while (all.hasMore())
                                ci.put((Attribute) all.next());
                }
                return ci;
        }

        NISMap getNISMap() {
                // Builds a new NISMap on each call and caches nothing, so each operation reads the
                // server afresh.
                return new NISMap(domainName, hostName, realMapname);
        }

        /**
          * Returns the attributes of the map itself.
          */
        Attributes getMapAttributes(String[] attrIds) throws NamingException {
                // The empty name stands for the map itself, which has no key and so no entry
                // fields: only its server name and the object classes top and nisMap, cut to
                // attrIds.
                Attributes attrs = new BasicAttributes(true);
                attrs.put("nisMapName", realMapname);
                Attribute oc = new BasicAttribute("objectClass", "top");
                oc.add("nisMap");
                attrs.put(oc);
                return SearchFilter.selectAttributes(attrs, attrIds);
        }

        // The entries of the map, which only the empty name names.
        private Hashtable getEntries(Name name) throws NamingException {
                // A key names a leaf, not a context, so listing or scanning under it fails with
                // NotContextException.
                if (!name.isEmpty())
                        throw new NotContextException(name + " is an entry of " + mapname);
                return getNISMap().getAllEntries();
        }

        // The object bound to an entry, as the object factories make it.
        private Object getObject(Name name, String key, String entry,
            Continuation cont) throws NamingException {
                // NISObject is what a lookup returns unless an object factory in the environment
                // builds something else from it and from the entry's full attributes. A factory's
                // NamingException gets the continuation's resolution details filled in; any other
                // exception is wrapped in a NamingException as its root cause.
                NISObject obj = new NISObject(this, key, entry, environment);
                try {
                        return DirectoryManager.getObjectInstance(obj, name, this,
                            environment, getAttributesFromEntry(key, entry, null));
                } catch (NamingException ne) {
                        throw cont.fillInException(ne);
                } catch (Exception e) {
                        NamingException ne = new NamingException(
                            "problem generating object using object factory");
                        ne.setRootCause(e);
                        throw cont.fillInException(ne);
                }
        }

        protected Object c_lookup(Name name, Continuation cont)
            throws NamingException {
                // The empty name is this map context itself.
                if (name.isEmpty()) {
                        cont.setSuccess();
                        return this;
                }
                // The whole name string is the key; the namespace is flat, so no component is
                // split off.
                String key = name.toString();
                String entry = getEntry(getNISMap(), key, null);
                cont.setSuccess();
                return getObject(name, key, entry, cont);
        }

        protected Object c_lookupLink(Name name, Continuation cont)
            throws NamingException {
                // A NIS map holds no links, so this is a plain lookup.
                return c_lookup(name, cont);
        }

        protected NamingEnumeration c_list(Name name, Continuation cont)
            throws NamingException {
                Vector list = new Vector();
                // Names come from the Hashtable's keys, so their order is not defined; each is
                // reported with the class name NISObject without calling any factory.
                for (Enumeration keys = getEntries(name).keys(); keys.hasMoreElements(); )
                        list.addElement(new NameClassPair((String) keys.nextElement(),
                            NISObject.class.getName()));
                cont.setSuccess();
                return new SearchEnumerationImpl(list);
        }

        protected NamingEnumeration c_listBindings(Name name, Continuation cont)
            throws NamingException {
                Hashtable entries = getEntries(name);
                Vector list = new Vector();
                for (Enumeration keys = entries.keys(); keys.hasMoreElements(); ) {
                        String key = (String) keys.nextElement();
                        // Unlike c_list, this runs getObject, and so the object factories, once
                        // per entry; one failure ends the whole listing.
                        list.addElement(new Binding(key, getObject(new CompositeName().add(key),
                            key, (String) entries.get(key), cont)));
                }
                cont.setSuccess();
                return new SearchEnumerationImpl(list);
        }

        protected Attributes c_getAttributes(Name name, String[] attrIds,
            Continuation cont) throws NamingException {
                // The map itself answers with getMapAttributes instead of an entry.
                if (name.isEmpty()) {
                        cont.setSuccess();
                        return getMapAttributes(attrIds);
                }
                String key = name.toString();
                Attributes attrs =
                    getAttributesFromEntry(key, getEntry(getNISMap(), key, attrIds), attrIds);
                cont.setSuccess();
                return attrs;
        }

        /**
          * Searches by the primary attribute as the key of the map, else by the
          * secondary attribute as the key of the secondary map, else through
          * all entries. A hit holds all of matchingAttrs.
          */
        protected NamingEnumeration c_search(Name name, Attributes matchingAttrs,
            String[] attrIds, Continuation cont) throws NamingException {
                // The case-ignoring copy lets getPrimaryAttribute find "CN" as well as "cn", and
                // turns a null matchingAttrs into an empty set.
                matchingAttrs = makeCaseIgnore(matchingAttrs);
                AttrFilter filter = new ContainmentFilter(matchingAttrs);
                Attribute primary = getPrimaryAttribute(matchingAttrs);
                Attribute secondary = getSecondaryAttribute(matchingAttrs);
                Vector results;

                // A keyed read is possible only on the map itself; under any other name scan runs,
                // and getEntries throws NotContextException.
                if (name.isEmpty() && (primary != null || secondary != null)) {
                        results = new Vector();
                        try {
                                // The primary attribute wins when both are given. Only its first
                                // value is used as the key, and the filter still checks every
                                // other attribute: cn=team together with mail=x reads key team and
                                // keeps it only if mail holds x as well.
                                if (primary != null) {
                                        String key = (String) primary.get();
                                        select(results, key, getAttributesFromEntry(key,
                                            getEntry(getNISMap(), key, null), null),
                                            filter, attrIds);
                                } else {
                                        // a hit is named by its naming attribute
                                        String key = (String) secondary.get();
                                        // The secondary map's value is split with this context's
                                        // getIDs, so it must have the same field layout as this
                                        // map.
                                        NISMap map = new NISMap(domainName, hostName,
                                            getSecondaryMapname());
                                        Attributes attrs =
                                            getAttributesFromEntry(key, map.getEntry(key), null);
                                        // The hit is named by the naming attribute of the
                                        // secondary entry, not by the secondary key.
                                        select(results, (String) attrs.get(getEntryName()).get(),
                                            attrs, filter, attrIds);
                                }
                        } catch (NameNotFoundException e) {
                                // no hit
                        }
                } else {
                        // Without a keyed read, every entry is fetched and filtered.
                        results = scan(name, filter, attrIds);
                }
                cont.setSuccess();
                return new SearchEnumerationImpl(results);
        }

        protected NamingEnumeration c_search(Name name, String filter,
            SearchControls cons, Continuation cont) throws NamingException {
                // A string filter always scans the whole map, even when it tests only the primary
                // attribute; null controls pass null as attrIds.
                Vector results = scan(name, new SearchFilter(filter),
                    (cons == null) ? null : cons.getReturningAttributes());
                cont.setSuccess();
                return new SearchEnumerationImpl(results);
        }

        protected NamingEnumeration c_search(Name name, String filterExpr,
            Object[] filterArgs, SearchControls cons, Continuation cont)
            throws NamingException {
                // Substitutes filterArgs into filterExpr, then runs the result as a string filter.
                return c_search(name, SearchFilter.format(filterExpr, filterArgs), cons, cont);
        }

        // The entries of the map that pass filter.
        private Vector scan(Name name, AttrFilter filter, String[] attrIds)
            throws NamingException {
                Hashtable entries = getEntries(name);
                Vector results = new Vector();
                for (Enumeration keys = entries.keys(); keys.hasMoreElements(); ) {
                        String key = (String) keys.nextElement();
                        // Each entry is filtered on all of its attributes; select then cuts the
                        // result down to attrIds.
                        select(results, key,
                            getAttributesFromEntry(key, (String) entries.get(key), null),
                            filter, attrIds);
                }
                return results;
        }

        private static void select(Vector results, String name, Attributes attrs,
            AttrFilter filter, String[] attrIds) throws NamingException {
                // A hit is named by the key relative to this context and carries no object, only
                // its selected attributes.
                if (filter.check(attrs))
                        results.addElement(new SearchResult(name, null,
                            SearchFilter.selectAttributes(attrs, attrIds)));
        }

        protected NameParser c_getNameParser(Name name, Continuation cont)
            throws NamingException {
                cont.setSuccess();
                return new NameParser() {
                        public Name parse(String n) throws NamingException {
                                // Properties without a syntax direction make the CompoundName
                                // flat, so the whole string is one component, in line with
                                // c_lookup using the whole name as the key.
                                return new CompoundName(n, new Properties()); // flat
                        }
                };
        }

        // ------ The maps are read only.

        private static NamingException readOnly() {
                // Each bind, rebind, unbind, rename, subcontext and modifyAttributes method below
                // throws this.
                return new OperationNotSupportedException("NIS maps are read only");
        }

        protected void c_bind(Name name, Object obj, Continuation cont)
            throws NamingException {
                throw readOnly();
        }

        protected void c_bind(Name name, Object obj, Attributes attrs,
            Continuation cont) throws NamingException {
                throw readOnly();
        }

        protected void c_rebind(Name name, Object obj, Continuation cont)
            throws NamingException {
                throw readOnly();
        }

        protected void c_rebind(Name name, Object obj, Attributes attrs,
            Continuation cont) throws NamingException {
                throw readOnly();
        }

        protected void c_unbind(Name name, Continuation cont)
            throws NamingException {
                throw readOnly();
        }

        protected void c_rename(Name oldname, Name newname, Continuation cont)
            throws NamingException {
                throw readOnly();
        }

        protected Context c_createSubcontext(Name name, Continuation cont)
            throws NamingException {
                throw readOnly();
        }

        protected DirContext c_createSubcontext(Name name, Attributes attrs,
            Continuation cont) throws NamingException {
                throw readOnly();
        }

        protected void c_destroySubcontext(Name name, Continuation cont)
            throws NamingException {
                throw readOnly();
        }

        protected void c_modifyAttributes(Name name, int mod_op, Attributes attrs,
            Continuation cont) throws NamingException {
                throw readOnly();
        }

        protected void c_modifyAttributes(Name name, ModificationItem[] mods,
            Continuation cont) throws NamingException {
                throw readOnly();
        }

        protected DirContext c_getSchema(Name name, Continuation cont)
            throws NamingException {
                throw new OperationNotSupportedException();
        }

        protected DirContext c_getSchemaClassDefinition(Name name,
            Continuation cont) throws NamingException {
                throw new OperationNotSupportedException();
        }

        // ------ Context methods

        public Hashtable getEnvironment() throws NamingException {
                // Returns a copy so callers cannot change this context's table.
                return (Hashtable) environment.clone();
        }

        public Object addToEnvironment(String propName, Object propVal)
            throws NamingException {
                // Returns the previous value or null; only objects and factory calls made after
                // the change see the new value.
                return environment.put(propName, propVal);
        }

        public Object removeFromEnvironment(String propName)
            throws NamingException {
                return environment.remove(propName);
        }

        public String getNameInNamespace() throws NamingException {
                // Returns the map name as given, not realMapname.
                return mapname;
        }

        /**
         * Nothing to release: no connection is held between calls.
         */
        public void close() throws NamingException {
        }

        /**
          * An enumeration of search results, or of the names and bindings of a
          * list.
          */
        static class SearchEnumerationImpl implements NamingEnumeration {
                /**
                 * Built from a result Vector; both enumeration interfaces advance this one shared
                 * position.
                 */
                private final Enumeration results;

                /**
                 * An empty result.
                 */
                SearchEnumerationImpl() {
                        this(new Vector());
                }

                SearchEnumerationImpl(SearchResult result) {
                        this(new Vector(Collections.singletonList(result)));
                }

                SearchEnumerationImpl(Vector results) {
                        this.results = results.elements();
                }

                public boolean hasMore() {
                        return results.hasMoreElements();
                }

                public boolean hasMoreElements() {
                        return results.hasMoreElements();
                }

                /**
                 * Past the end, the Vector's enumeration throws NoSuchElementException rather than
                 * a NamingException.
                 */
                public Object next() {
                        return results.nextElement();
                }

                public Object nextElement() {
                        return results.nextElement();
                }

                public void close() {
                }
        }
}
