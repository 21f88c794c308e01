/*
 * Combines a key set into one Mac. b tags with the primary entry only. For a LEGACY primary it
 * first combines the data with LEGACY_SUFFIX through X_2.m, and it joins the primary's prefix
 * bytes and the inner tag through X_2.m. a splits the first 5 bytes off the tag and tries every
 * entry listed under that prefix. It then falls back to entries listed under g4.b_2.a with the
 * whole tag, and throws if none accepts it.
 */
package crypto.mac;

import L5.f0_2;

import app.chat.ui3.X_2;

import s4.D0;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/** Mac that computes tags with the primary key of a set and verifies them against its keys. */
public final class MacWrapper implements g4.j {

  public final A0.e_2 keyset;
  public final f0_2 primaryMarker;
  public final f0_2 legacyMarker;

  public MacWrapper(A0.e_2 keyset) {
    this.keyset = keyset;
    boolean hasAnnotations = !((q4.a_2) keyset.r).a.isEmpty();
    f0_2 annStatic = n4.p_2.a;
    // Either branch stores n4.p_2.a in both markers. The annotated branch also picks the
    // registered monitoring client, or n4.g_2.c when none is set, and calls n4.p_2.a on the key
    // set.
    if (hasAnnotations) {
      n4.f_2 registered = (n4.f_2) n4.g_2.b.a.get();
      n4.f_2 monitoringClient =
              registered == null ? n4.g_2.c : registered;
      n4.p_2.a(keyset);
      monitoringClient.getClass();
      this.primaryMarker = annStatic;
      this.legacyMarker = annStatic;
    } else  {
      this.primaryMarker = annStatic;
      this.legacyMarker = annStatic;
    }
  }

  @Override
  public final byte[] b(byte[] data)
      throws GeneralSecurityException {
    f0_2 ann = primaryMarker;
    if (((g4.k_2) keyset.q).e.equals(D0.LEGACY)) {
      data = X_2.m(data, MacWrapperFactory.LEGACY_SUFFIX);
    }
    try {
      byte[] prefix = ((g4.k_2) keyset.q).c;
      byte[] mac = X_2.m((prefix == null ? null : Arrays.copyOf(prefix, prefix.length)),
          ((g4.j) ((g4.k_2) keyset.q).b).b(data));
      int mySite = ((g4.k_2) keyset.q).f;
      int length = data.length;
      ann.getClass();
      return mac;
    } catch (GeneralSecurityException e) {
      ann.getClass();
      throw e;
    }
  }


  @Override
  public final void a(
      final byte[] mac, final byte[] data)
      throws GeneralSecurityException {
    // A tag of 5 bytes or fewer fails before either loop, so the g4.b_2.a entries never see it.
    f0_2 ann = legacyMarker;
    // Tags start with a 5-byte key prefix.
    if (mac.length <= 5) {
      ann.getClass();
      throw new GeneralSecurityException("tag too short");
    }
    // For example, a 21-byte tag gives a 5-byte prefix and a 16-byte remainder for the matched
    // entries.
    final byte[] prefix =
        Arrays.copyOf(mac, 5);
    final byte[] macNoPrefix =
        Arrays.copyOfRange(
            mac, 5, mac.length);
    final byte[] dataCopy = data;
    A0.e_2 wrapperKeyset = keyset;
    for (g4.k_2 entry :
        (List<g4.k_2>) wrapperKeyset.R(prefix)) {
      byte[] dataToVerify;
      if (entry.e.equals(D0.LEGACY)) {
        dataToVerify =
            X_2.m(dataCopy, MacWrapperFactory.LEGACY_SUFFIX);
      } else {
        dataToVerify = dataCopy;
      }
      try {
        ((g4.j) entry.b)
            .a(macNoPrefix, dataToVerify);
        // Mac is correct.
        int verifiedLength = dataToVerify.length;
        ann.getClass();
        return;
      } catch (GeneralSecurityException e) {
        Logger logger = MacWrapperFactory.LOGGER;
        logger.info("tag prefix matches a key, but cannot verify: " + e);
      }
    }
    // None of the entries match, let's try all RAW keys.
    for (g4.k_2 entry :
        (List<g4.k_2>) keyset.R(g4.b_2.a)) {
      // This pass sends the full tag and the data without LEGACY_SUFFIX, and drops failures
      // without logging them.
      try {
        ((g4.j) entry.b).a(mac, dataCopy);
        // Mac is correct.
        int verifiedLength = dataCopy.length;
        ann.getClass();
        return;
      } catch (GeneralSecurityException ignored) {
        // ignored
      }
    }

    ann.getClass();
    // nothing works.
    throw new GeneralSecurityException("invalid MAC");
  }
}
