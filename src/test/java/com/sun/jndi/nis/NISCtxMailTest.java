/*
 * Tests the mail.aliases map through the context: the attributes of one alias and of a chosen id,
 * lookup giving a NISObject whose text is the entry, listing, search by alias, by address and by
 * other attributes, and the NONULL environment property.
 */
package com.sun.jndi.nis;

import static com.sun.jndi.nis.NISCtxTest.URL;
import static com.sun.jndi.nis.NISCtxTest.assertValues;
import static com.sun.jndi.nis.NISCtxTest.names;
import static com.sun.jndi.nis.NISCtxTest.open;
import static com.sun.jndi.nis.NISCtxTest.search;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;

import org.junit.jupiter.api.Test;

/**
 * mail.aliases as sendmail writes it (keys ending in a zero byte) in the domain nistest, and with
 * plain keys in the domain nisplain.
 */
class NISCtxMailTest {
    /**
     * Environment property name; the last test expects that, when it is set to "nonull", reading
     * key team fails in nistest, whose keys end in a zero byte, yet succeeds in nisplain, whose
     * keys are plain.
     */
    static final String NONULL = "com.sun.jndi.nis.mailaliases";

    @Test
    void attributesOfAnAlias() throws Exception {
        Attributes team = open(URL).getAttributes("mail.aliases/team");
        assertValues(team, "cn", "team");
        assertValues(team, "mail", "ann@example.com", "bob@example.com");
        assertValues(team, "description", "the team");
        Attributes comment = open(URL).getAttributes("mail.aliases/team",
            new String[] {"description"});
        // Asking only for description leaves mail out of the result.
        assertNull(comment.get("mail"));
        assertValues(comment, "description", "the team");
    }

    @Test
    void lookupAndListOfAliases() throws Exception {
        Object postmaster = open(URL).lookup("mail.aliases/postmaster");
        assertTrue(postmaster instanceof NISObject);
        assertEquals("root", postmaster.toString());
        assertEquals(List.of("postmaster", "team"), names(open(URL).list("mail.aliases")));
    }

    @Test
    void searchByAliasByAddressOrOtherwise() throws Exception {
        assertEquals(List.of("team"), search("mail.aliases", "cn", "team"));
        NamingEnumeration<SearchResult> hits =
            open(URL).search("mail.aliases", new BasicAttributes("mail", "root", true));
        SearchResult postmaster = hits.next();
        assertEquals("postmaster", postmaster.getName());
        Attributes attrs = postmaster.getAttributes();
        assertValues(attrs, "cn", "postmaster");
        assertValues(attrs, "mail", "root");
        for (String id : new String[] {"nisMapName", "nisMapEntry", "objectClass"}) {
            assertTrue(attrs.get(id) != null, id);
        }
        // A missing alias or address yields an empty result, not NameNotFoundException.
        assertEquals(List.of(), search("mail.aliases", "cn", "nobody"));
        assertEquals(List.of(), search("mail.aliases", "mail", "nobody@example.com"));
        // A match on description alone must also find the alias.
        assertEquals(List.of("team"), search("mail.aliases", "description", "the team"));
    }

    @Test
    void nonullSendsKeysAsTheyAre() throws Exception {
        // Expected to fail because the zero-terminated keys of nistest no longer match.
        assertThrows(NameNotFoundException.class,
            () -> open(URL, NONULL, "nonull").getAttributes("mail.aliases/team"));
        assertValues(open("nis://localhost/nisplain", NONULL, "nonull")
            .getAttributes("mail.aliases/team"), "mail", "ann@example.com", "bob@example.com");
    }
}
