/*
 * Holds two constant e0.f_2 values, built once at class initialization, wrapping
 * ItemContentLambda.instance and ItemSlotLambda.spacer16Item with false and fixed integer keys.
 */
package app.feed;

public abstract class ScreenSlots {
    public static final e0.f_2 firstSlot;
    public static final e0.f_2 secondSlot;

    static {
        ItemContentLambda itemContentLambda = ItemContentLambda.instance;
        firstSlot = new e0.f_2(false, 1973423828, itemContentLambda);
        ItemSlotLambda itemSlotLambda = ItemSlotLambda.spacer16Item;
        secondSlot = new e0.f_2(false, 1958750877, itemSlotLambda);
    }
}
