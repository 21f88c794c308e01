/*
 * Built like VarianceOrdinalLookup, but holds 1, 2 and 3 in slots 0, 1 and 2. Each store has its
 * own NoSuchFieldError catch, and a slot that is never written stays 0.
 */
package app.property;

public abstract class VarianceOrdinalTable {
    public static final int[] $SwitchMap$app$property$KVariance;

    static {
        int[] table = new int[KVariance.values().length];
        try {
            KVariance variance = KVariance.INVARIANT;
            table[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            KVariance variance = KVariance.INVARIANT;
            table[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            KVariance variance = KVariance.INVARIANT;
            table[2] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$property$KVariance = table;
    }
}
