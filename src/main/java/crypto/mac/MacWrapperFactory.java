/*
 * Checks a key set and wraps it in a MacWrapper. c walks every entry list in the set's p map and
 * compares each MAC key's stored prefix bytes with the prefix its parameters declare. It throws on
 * the first mismatch, before any wrapper exists. a and b both report g4.j.class. LOGGER and
 * LEGACY_SUFFIX are shared with MacWrapper.
 */
package crypto.mac;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

/** Wraps a key set into a single Mac after checking the output prefix of each Mac key. */
public final class MacWrapperFactory implements g4.m_2 {
   public static final Logger LOGGER = Logger.getLogger(MacWrapperFactory.class.getName());
   // Appended to the data for keys of the LEGACY output prefix type.
   public static final byte[] LEGACY_SUFFIX = {0};
   public static final MacWrapperFactory INSTANCE = new MacWrapperFactory();

   @Override
   public final Class a() {
      return g4.j.class;
   }

   @Override
   public final Object c(A0.e_2 keyset) throws GeneralSecurityException {
      Iterator entryLists = ((ConcurrentMap) keyset.p).values().iterator();

      while (entryLists.hasNext()) {
         for (g4.k_2 k : (List<g4.k_2>) entryLists.next()) {
            // Entries whose h is not a MacKeyParams are skipped. For the rest, a copy of c, which
            // may be null, is turned into a v4.a_2 for the comparison.
            g4.b_2 p = k.h;
            if (p instanceof MacKeyParams) {
               MacKeyParams params = (MacKeyParams)p;
               byte[] identifier = k.c;
               v4.a_2 outputPrefix = v4.a_2.a(identifier == null ? null : Arrays.copyOf(identifier, identifier.length));
               if (!outputPrefix.equals(params.getOutputPrefix())) {
                  throw new GeneralSecurityException("Mac Key with parameters " + params.getVariant() + " has wrong output prefix (" + params.getOutputPrefix() + ") instead of (" + outputPrefix + ")");
               }
            }
         }
      }
      return new MacWrapper(keyset);
   }

   @Override
   public final Class b() {
      return g4.j.class;
   }
}
