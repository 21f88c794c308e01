/*
 * At class load, builds an int array sized to the KVariance constants, holding 2, 1 and 3 in slots
 * 0, 1 and 2 for switch dispatch. Each store has its own NoSuchFieldError catch, so a failed store
 * leaves that slot 0.
 */
package app.property;

public abstract class VarianceOrdinalLookup {
    public static final int[] $SwitchMap$app$property$KVariance;

    static {
        int[] table = new int[KVariance.values().length];
        try {
            KVariance variance = KVariance.INVARIANT;
            table[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            KVariance variance = KVariance.INVARIANT;
            table[0] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            KVariance variance = KVariance.INVARIANT;
            table[2] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$property$KVariance = table;
    }
}
