/*
 * Holds saved state for ChatListViewModel.syncChannelPages. On resume it keeps the resume value in
 * result, sets the sign bit of label and calls syncChannelPages again with itself, passing null,
 * null and false for the other arguments.
 */
package app.chat;

import java.util.List;

import kotlin.coroutines.Continuation;

import coroutines.ContinuationImpl;

public final class CacheWriteContinuation extends ContinuationImpl {
    public ChatListViewModel L$0;
    public List L$1;
    public boolean Z$0;
    public int I$0;
    public Object result;
    public int label;
    public final ChatListViewModel this$0;

    public CacheWriteContinuation(ChatListViewModel chatListViewModel, Continuation continuation) {
        super(continuation);
        this.this$0 = chatListViewModel;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object objSyncChannelPages;
        this.result = obj;
        int i8 = this.label;
        this.label = i8 | Integer.MIN_VALUE;
        objSyncChannelPages = ChatListViewModel.syncChannelPages(this.this$0, null, null, false, this);
        // Returned as is, with no Result wrapping.
        return objSyncChannelPages;
    }
}
