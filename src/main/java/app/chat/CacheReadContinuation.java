/*
 * Holds the saved state of a ChatListViewModel.fetchAllChannelPages call. When resumed, it stores
 * the resume value in result, sets the sign bit of label and calls that method again with itself.
 */
package app.chat;

import java.util.List;

import kotlin.coroutines.Continuation;

import coroutines.ContinuationImpl;

import intrinsics.CoroutineSingletons;

import results.Result;

public final class CacheReadContinuation extends ContinuationImpl {
    public ChatListViewModel L$0;
    public List L$1;
    public Object result;
    public int label;
    public final ChatListViewModel this$0;

    public CacheReadContinuation(ChatListViewModel chatListViewModel, Continuation continuation) {
        super(continuation);
        this.this$0 = chatListViewModel;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object objFetchAllChannelPages;
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        objFetchAllChannelPages = ChatListViewModel.fetchAllChannelPages(this.this$0, this);
        // A COROUTINE_SUSPENDED marker passes through unchanged; any other value is wrapped in a
        // new Result.
        return objFetchAllChannelPages == CoroutineSingletons.COROUTINE_SUSPENDED ? objFetchAllChannelPages : new Result(objFetchAllChannelPages);
    }
}
