package com.sun.jndi.nis;

import static com.sun.jndi.nis.NISCtxTest.URL;
import static com.sun.jndi.nis.NISCtxTest.names;
import static com.sun.jndi.nis.NISCtxTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import javax.naming.NamingException;

import org.junit.jupiter.api.Test;

/**
 * A provider URL that names no server: the local ypbind, bound to nistest, names it.
 */
class BCThreadTest {
    @Test
    void ypbindNamesTheServer() throws Exception {
        assertEquals(names(open(URL).list("")), names(open("nis:///nistest").list("")));
        assertEquals(open(URL).getAttributes("passwd.byname/ann"),
            open("nis:///nistest").getAttributes("passwd.byname/ann"));
    }

    @Test
    void noServerForTheDomainFailsWithinTheBound() {
        // Fifteen seconds exceeds the ten-second BIND_TIMEOUT of NISInitCtx, so the failure must
        // come from that bound, not from a hang.
        NamingException e = assertTimeoutPreemptively(Duration.ofSeconds(15),
            () -> assertThrows(NamingException.class, () -> open("nis:///nosuchdomain").list("")));
        assertEquals("no NIS server found for domain nosuchdomain", e.getExplanation());
    }
}
