/*
 * Tests the NIS directory provider end to end through InitialDirContext, with each test opening
 * its own context on the test domain and checking what comes back. The helpers at the top build
 * that context, flatten attribute values into lists and sort enumerated names, so the assertions
 * compare plain ordered lists. The tests cover listing the domain's maps, entries parsed from the
 * passwd, group, hosts, networks, netmasks, ethers, bootparams and protocols maps, attribute
 * selection, object factories, attribute and filter searches, rejected writes, and the exceptions
 * for a missing domain, map or key.
 */
package com.sun.jndi.nis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.spi.DirObjectFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The jobs of the provider, through InitialDirContext, against the local NIS server that
 * scripts/nis-server.sh starts with the maps of src/test/maps.
 */
class NISCtxTest {
    /**
     * The path after the host names the NIS domain; the last test swaps in a domain the server
     * lacks and expects the lookup to fail.
     */
    static final String URL = "nis://localhost/nistest";

    /**
     * The props arrive as key, value pairs, so open(URL, OBJECT_FACTORIES, name) adds one entry;
     * an odd count would throw ArrayIndexOutOfBoundsException at props[i + 1]. A new environment
     * is built on each call, and no test closes the contexts it opens.
     */
    static DirContext open(String url, String... props) throws NamingException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, NISCtxFactory.class.getName());
        env.put(Context.PROVIDER_URL, url);
        for (int i = 0; i < props.length; i += 2) {
            env.put(props[i], props[i + 1]);
        }
        return new InitialDirContext(env);
    }

    /**
     * A missing attribute gives null, not an empty list, so assertValues(attrs, id) with no
     * expected values passes only when the attribute exists and holds zero values.
     */
    static List<?> values(Attributes attrs, String id) throws NamingException {
        Attribute a = attrs.get(id);
        return (a == null) ? null : Collections.list(a.getAll());
    }

    static void assertValues(Attributes attrs, String id, Object... expected)
            throws NamingException {
        // The id doubles as the failure message, showing which attribute differed.
        assertEquals(List.of(expected), values(attrs, id), id);
    }

    /**
     * Drains the enumeration and sorts the names, so the server's order of entries never affects
     * an assertion.
     */
    static List<String> names(NamingEnumeration<? extends NameClassPair> e)
            throws NamingException {
        List<String> names = new ArrayList<>();
        while (e.hasMore()) {
            names.add(e.next().getName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    void listsTheMapsOfTheDomain() throws Exception {
        List<String> maps = names(open(URL).list(""));
        // containsAll rather than equality, so extra maps in the domain do not fail the test; the
        // list is printed on failure.
        assertTrue(maps.containsAll(List.of("passwd.byname", "passwd.byuid", "hosts.byname",
            "mail.aliases", "protocols.byname")), maps.toString());
        NamingEnumeration<Binding> bindings = open(URL).listBindings("");
        while (bindings.hasMore()) {
            // instanceof also accepts subclasses, so hosts maps bound as NISCtxHosts pass here
            // too.
            assertTrue(bindings.next().getObject() instanceof NISCtx);
        }
    }

    @Test
    void mapContextClassFollowsTheMapName() throws Exception {
        DirContext ctx = open(URL);
        // getClass is compared exactly: the byname and byaddr hosts maps and the bare hosts name
        // must all give NISCtxHosts, while protocols.byname stays the base class.
        assertEquals(NISCtxHosts.class, ctx.lookup("hosts.byname").getClass());
        assertEquals(NISCtxHosts.class, ctx.lookup("hosts.byaddr").getClass());
        assertEquals(NISCtxHosts.class, ctx.lookup("hosts").getClass());
        assertEquals(NISCtx.class, ctx.lookup("protocols.byname").getClass());
    }

    @Test
    void passwdEntry() throws Exception {
        Attributes ann = open(URL).getAttributes("passwd.byname/ann");
        assertValues(ann, "uid", "ann");
        // userPassword comes back as bytes, not a String, so it is compared with the UTF-8
        // encoding of the expected text.
        assertArrayEquals("{crypt}ab12".getBytes("UTF-8"), (byte[]) ann.get("userPassword").get());
        assertValues(ann, "uidNumber", "1001");
        assertValues(ann, "gidNumber", "100");
        assertValues(ann, "gecos", "Ann Example");
        assertValues(ann, "homeDirectory", "/home/ann");
        assertValues(ann, "loginShell", "/bin/sh");
        assertValues(ann, "nisMapName", "passwd.byname");
        // The raw map line is kept whole beside the fields parsed out of it.
        assertValues(ann, "nisMapEntry", "ann:ab12:1001:100:Ann Example:/home/ann:/bin/sh");
        assertTrue(ann.get("objectClass").contains("posixAccount"));

        // an empty gecos keeps the later fields in their places; the map context names it too
        Attributes bob = ((DirContext) open(URL).lookup("passwd.byname")).getAttributes("bob");
        // Bob's gecos field is empty, yet it must still appear as an attribute holding one empty
        // string.
        assertValues(bob, "gecos", "");
        assertValues(bob, "homeDirectory", "/home/bob");
    }

    @Test
    void groupEntry() throws Exception {
        Attributes staff = open(URL).getAttributes("group.byname/staff");
        assertValues(staff, "cn", "staff");
        assertValues(staff, "gidNumber", "50");
        // List equality is ordered, so the members must come back in the order ann, bob.
        assertValues(staff, "memberUid", "ann", "bob");
        // The users group must carry a memberUid attribute with no values, which differs from
        // having no such attribute.
        assertValues(open(URL).getAttributes("group.byname/users"), "memberUid");
    }

    @Test
    void hostsEntry() throws Exception {
        Attributes alpha = open(URL).getAttributes("hosts.byname/alpha");
        assertValues(alpha, "ipHostNumber", "10.0.0.1");
        assertValues(alpha, "dc", "alpha");
        // cn holds the host name followed by its alias, while dc holds only the first name.
        assertValues(alpha, "cn", "alpha", "alpha.example.com");
        assertValues(alpha, "description", "first host");
        // Asking for description alone still returns the trailing comment.
        assertValues(open(URL).getAttributes("hosts.byname/alpha", new String[] {"description"}),
            "description", "first host");
        // An entry without a trailing comment must have no description attribute at all.
        assertNull(open(URL).getAttributes("hosts.byname/beta").get("description"));
    }

    @Test
    void networksNetmasksEthersBootparamsAndProtocolsEntries() throws Exception {
        DirContext ctx = open(URL);
        Attributes loopback = ctx.getAttributes("networks.byname/loopback");
        assertValues(loopback, "dc", "loopback");
        assertValues(loopback, "ipNetworkNumber", "127");
        assertValues(loopback, "description", "loop net");

        Attributes net = ctx.getAttributes("netmasks.byaddr/10.0.0.0");
        assertValues(net, "ipNetworkNumber", "10.0.0.0");
        assertValues(net, "ipNetmaskNumber", "255.0.0.0");

        Attributes ether = ctx.getAttributes("ethers.byname/alpha");
        // The MAC address must keep its unpadded form, with single-digit groups such as 8 and 0.
        assertValues(ether, "macAddress", "8:0:20:1:2:3");
        assertValues(ether, "cn", "alpha");

        Attributes boot = ctx.getAttributes("bootparams/alpha");
        assertValues(boot, "cn", "alpha");
        // Each word of the bootparams value after the host name becomes its own value, in order.
        assertValues(boot, "bootParameter",
            "root=srv:/export/root/alpha", "swap=srv:/export/swap/alpha");

        Attributes tcp = ctx.getAttributes("protocols.byname/tcp");
        assertValues(tcp, "cn", "tcp");
        // A protocols entry gets cn and the raw line, and objectClass must include top.
        assertValues(tcp, "nisMapEntry", "tcp 6 TCP");
        assertValues(tcp, "nisMapName", "protocols.byname");
        assertTrue(tcp.get("objectClass").contains("top"));
    }

    @Test
    void namedAttributeIdsReturnThoseAlone() throws Exception {
        Attributes ann = open(URL).getAttributes("passwd.byname/ann",
            new String[] {"uidNumber", "loginShell"});
        // Only the two requested ids come back, and an empty id array gives no attributes rather
        // than all of them.
        assertEquals(2, ann.size());
        assertValues(ann, "uidNumber", "1001");
        assertEquals(0, open(URL).getAttributes("passwd.byname/ann", new String[0]).size());
    }

    /**
     * Public and static so that it can be named in Context.OBJECT_FACTORIES and loaded by class
     * name. lookupOfAnEntry expects "made of ann", which the five-argument form produces from the
     * entry's uid attribute.
     */
    public static class Factory implements DirObjectFactory {
        public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable<?, ?> env,
                Attributes attrs) throws NamingException {
            // Assumes an entry with a uid attribute; an entry without one would throw
            // NullPointerException here.
            return "made of " + attrs.get("uid").get();
        }

        public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable<?, ?> env) {
            return null;
        }
    }

    @Test
    void lookupOfAnEntry() throws Exception {
        Object ann = open(URL).lookup("passwd.byname/ann");
        assertTrue(ann instanceof NISObject);
        // The looked-up entry prints as the raw value of its map line.
        assertEquals("ann:ab12:1001:100:Ann Example:/home/ann:/bin/sh", ann.toString());
        assertEquals("made of ann", open(URL, Context.OBJECT_FACTORIES, Factory.class.getName())
            .lookup("passwd.byname/ann"));
        // A key the map lacks must raise NameNotFoundException, not return null.
        assertThrows(NameNotFoundException.class, () -> open(URL).lookup("passwd.byname/nobody"));
    }

    @Test
    void listOfAMap() throws Exception {
        assertEquals(List.of("ann", "bob"), names(open(URL).list("passwd.byname")));
        assertEquals(List.of("ann", "bob"), names(open(URL).listBindings("passwd.byname")));
        // Only the first binding is checked for its type.
        assertTrue(open(URL).listBindings("passwd.byname").next().getObject()
            instanceof NISObject);
    }

    @Test
    void attributesOfAMap() throws Exception {
        Attributes map = open(URL).getAttributes("passwd.byname");
        assertValues(map, "nisMapName", "passwd.byname");
        assertTrue(map.get("objectClass").contains("nisMap"));
    }

    /**
     * Takes id, value pairs like open does; BasicAttributes(true) ignores the case of attribute
     * ids, and repeating an id would replace the earlier value.
     */
    static List<String> search(String map, String... matching) throws NamingException {
        Attributes attrs = new BasicAttributes(true);
        for (int i = 0; i < matching.length; i += 2) {
            attrs.put(matching[i], matching[i + 1]);
        }
        return names(open(URL).search(map, attrs));
    }

    @Test
    void searchByPrimarySecondaryOrAnyAttribute() throws Exception {
        assertEquals(List.of("ann"), search("passwd.byname", "uid", "ann"));
        assertEquals(List.of("ann"), search("passwd.byname", "uidNumber", "1001"));
        assertEquals(List.of("staff"), search("group.byname", "gidNumber", "50"));
        assertEquals(List.of("alpha"), search("hosts.byname", "ipHostNumber", "10.0.0.1"));
        assertEquals(List.of("alpha"), search("ethers.byname", "macAddress", "8:0:20:1:2:3"));
        assertEquals(List.of("loopback"), search("networks.byname", "ipNetworkNumber", "127"));
        // A value shared by several entries returns all of them, sorted: both users have /bin/sh.
        assertEquals(List.of("ann", "bob"), search("passwd.byname", "loginShell", "/bin/sh"));
        // Matching one value of a multi-valued attribute is enough: staff lists ann among its
        // members.
        assertEquals(List.of("staff"), search("group.byname", "memberUid", "ann"));
    }

    @Test
    void searchHitsHoldAllMatchingAttributes() throws Exception {
        // In each of the first two searches one pair matches ann and the other does not, so an
        // empty result shows that every given attribute must match.
        assertEquals(List.of(), search("passwd.byname", "uid", "ann", "uidNumber", "1002"));
        assertEquals(List.of(), search("passwd.byname", "uidNumber", "1001", "gecos", "Bob"));
        assertEquals(List.of(), search("passwd.byname", "uid", "nobody"));
        assertEquals(List.of(), search("passwd.byname", "uidNumber", "4242"));
        assertEquals(List.of(), search("passwd.byname", "loginShell", "/bin/false"));
    }

    @Test
    void searchWithAFilter() throws Exception {
        SearchControls cons = new SearchControls();
        // Restricts each hit to uid, so the hit has one attribute even though the filter tests
        // objectClass and uidNumber.
        cons.setReturningAttributes(new String[] {"uid"});
        NamingEnumeration<SearchResult> hits = open(URL).search("passwd.byname",
            "(&(objectClass=posixAccount)(uidNumber=1001))", cons);
        Attributes ann = hits.next().getAttributes();
        assertFalse(hits.hasMore());
        assertEquals(1, ann.size());
        assertValues(ann, "uid", "ann");
        // {0} in the filter is filled from the argument array, so the filter becomes
        // uidNumber=1002 and finds bob; null stands for default search controls.
        assertEquals(List.of("bob"), names(open(URL).search("passwd.byname", "(uidNumber={0})",
            new Object[] {"1002"}, null)));
    }

    @Test
    void writesAreNotSupported() throws Exception {
        DirContext ctx = open(URL);
        // Each write is wrapped as an Executable, so one loop asserts
        // OperationNotSupportedException for all seven.
        List<Executable> writes = List.of(
            () -> ctx.bind("passwd.byname/carl", "x"),
            () -> ctx.rebind("passwd.byname/ann", "x"),
            () -> ctx.unbind("passwd.byname/ann"),
            () -> ctx.rename("passwd.byname/ann", "passwd.byname/carl"),
            () -> ctx.createSubcontext("passwd.byname/carl"),
            () -> ctx.destroySubcontext("passwd.byname/ann"),
            () -> ctx.modifyAttributes("passwd.byname/ann", DirContext.REPLACE_ATTRIBUTE,
                new BasicAttributes("loginShell", "/bin/false")));
        for (Executable write : writes) {
            assertThrows(OperationNotSupportedException.class, write);
        }
    }

    @Test
    void missingDomainOrMapGivesANamingException() throws Exception {
        NamingException e = assertThrows(NamingException.class,
            () -> open("nis://localhost/nosuchdomain").list(""));
        // The root cause is the IOException that the YP client raises when the server rejects the
        // domain.
        assertTrue(e.getRootCause() instanceof java.io.IOException);
        // A missing map must give NameNotFoundException, whether the map itself or a name inside
        // it is asked for.
        assertThrows(NameNotFoundException.class, () -> open(URL).getAttributes("nosuchmap"));
        assertThrows(NameNotFoundException.class, () -> open(URL).lookup("nosuchmap/x"));
    }
}
