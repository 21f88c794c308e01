/*
 * Creates ten constant e0.f_2 values once during class initialization, each pairing false and a
 * fixed integer key with an existing lambda singleton. slot1 to slot8 wrap ItemSlotLambda
 * instances in this order: credentials header, spacer, how-I-work header, spacer, anti-principles
 * header, spacer, closing item and the 32 spacer. slot9 and slot10 wrap ActionContentLambda's
 * comment and send instances. Reading any one field runs the whole initializer, so every slot
 * exists after the first access.
 */
package app.feed;

public abstract class ComposableSlots {
    public static final e0.f_2 slot1;
    public static final e0.f_2 slot10;
    public static final e0.f_2 slot2;
    public static final e0.f_2 slot3;
    public static final e0.f_2 slot4;
    public static final e0.f_2 slot5;
    public static final e0.f_2 slot6;
    public static final e0.f_2 slot7;
    public static final e0.f_2 slot8;
    public static final e0.f_2 slot9;

    static {
        ItemSlotLambda credentialsHeaderItem = ItemSlotLambda.credentialsHeaderItem;
        slot1 = new e0.f_2(false, -584962895, credentialsHeaderItem);
        ItemSlotLambda spacer18Item = ItemSlotLambda.spacer18Item;
        slot2 = new e0.f_2(false, -1083789670, spacer18Item);
        ItemSlotLambda howIWorkHeaderItem = ItemSlotLambda.howIWorkHeaderItem;
        slot3 = new e0.f_2(false, -755802352, howIWorkHeaderItem);
        ItemSlotLambda spacer18bItem = ItemSlotLambda.spacer18bItem;
        slot4 = new e0.f_2(false, -1254629127, spacer18bItem);
        ItemSlotLambda antiPrinciplesHeaderItem = ItemSlotLambda.antiPrinciplesHeaderItem;
        slot5 = new e0.f_2(false, -1268320723, antiPrinciplesHeaderItem);
        ItemSlotLambda spacer18cItem = ItemSlotLambda.spacer18cItem;
        slot6 = new e0.f_2(false, -1767147498, spacer18cItem);
        ItemSlotLambda closingItem = ItemSlotLambda.closingItem;
        slot7 = new e0.f_2(false, 974251534, closingItem);
        ItemSlotLambda spacer32Item = ItemSlotLambda.spacer32Item;
        slot8 = new e0.f_2(false, -551268730, spacer32Item);
        // slot9 holds index 3, which ActionContentLambda handles in its default branch, so it
        // renders the comment placeholder text.
        ActionContentLambda commentAction = ActionContentLambda.commentAction;
        slot9 = new e0.f_2(false, 506063064, commentAction);
        ActionContentLambda sendAction = ActionContentLambda.sendAction;
        slot10 = new e0.f_2(false, -2067712074, sendAction);
    }
}
