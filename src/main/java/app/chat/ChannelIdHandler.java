/*
 * Suspend lambda that takes a channel id string and passes it to markChannelRead on the captured
 * ChatListViewModel. create stores the id in L$0 of a fresh instance, and invoke runs the body at
 * once and returns Unit; the body never suspends.
 */
package app.chat;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import coroutines.SuspendLambda;

import intrinsics.CoroutineSingletons;

import app.ui.common.UiHelpers;

public final class ChannelIdHandler extends SuspendLambda implements Function2 {
    public final ChatListViewModel $store;
    /**
     * Channel id given to create, read once in invokeSuspend.
     */
    public Object L$0;

    public ChannelIdHandler(ChatListViewModel chatListViewModel, Continuation continuation) {
        super(2, continuation);
        this.$store = chatListViewModel;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        ChannelIdHandler channelIdHandler;
        channelIdHandler = new ChannelIdHandler(this.$store, continuation);
        channelIdHandler.L$0 = obj;
        return channelIdHandler;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // The argument must be a String, or the cast throws ClassCastException before
        // markChannelRead is reached.
        ChannelIdHandler channelIdHandler = (ChannelIdHandler) create((String) obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        channelIdHandler.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        UiHelpers.throwOnFailure(obj);
        String channelId = (String) this.L$0;
        this.$store.markChannelRead(channelId);
        return Unit.INSTANCE;
    }
}
