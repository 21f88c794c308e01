package crypto.mac;

/** Base class for MAC keys. */
public abstract class MacKeyParams extends g4.b_2 {
  // Prefix that tags computed with this key start with.
  public abstract v4.a_2 getOutputPrefix();

  /**
   * Included in the wrong-prefix error that MacWrapperFactory raises.
   */
  public abstract h4.c_2 getVariant();
}
