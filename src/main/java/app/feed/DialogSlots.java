/*
 * Holds three constant e0.f_2 values built at class initialization, each with false and a fixed
 * integer key. They wrap the close and full-screen ActionContentLambda instances and
 * ItemSlotLambda.consultButtonItem.
 */
package app.feed;

public abstract class DialogSlots {
    public static final e0.f_2 firstDialogSlot;
    public static final e0.f_2 secondDialogSlot;
    public static final e0.f_2 thirdDialogSlot;

    static {
        ActionContentLambda closeAction = ActionContentLambda.closeAction;
        firstDialogSlot = new e0.f_2(false, -483167939, closeAction);
        ActionContentLambda fullScreenAction = ActionContentLambda.fullScreenAction;
        secondDialogSlot = new e0.f_2(false, 657023439, fullScreenAction);
        ItemSlotLambda consultButtonItem = ItemSlotLambda.consultButtonItem;
        thirdDialogSlot = new e0.f_2(false, -1662305101, consultButtonItem);
    }
}
