/*
 * Command-line example that builds a JNDI environment choosing the NIS context factory and the
 * given provider URL, reads every attribute of the given name, and prints each one on its own
 * line.
 */
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

/**
 * Prints the attributes of a name in a NIS domain: PrintAttributes PROVIDER-URL NAME.
 */
public class PrintAttributes {
    public static void main(String[] args) throws Exception {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.nis.NISCtxFactory");
        env.put(Context.PROVIDER_URL, args[0]);
        NamingEnumeration<? extends Attribute> attrs =
            new InitialDirContext(env).getAttributes(args[1]).getAll();
        while (attrs.hasMore()) {
            System.out.println(attrs.next());
        }
    }
}
