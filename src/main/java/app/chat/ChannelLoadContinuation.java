/*
 * Holds saved state for ChatListViewModel.sendResumeRequest, with slots for the view model, a
 * collection, an iterator and the current Channel. On resume it stores the resume value, sets the
 * sign bit of label and calls sendResumeRequest again with itself.
 */
package app.chat;

import com.midedor.shared.domain.model.Channel;

import java.util.Collection;
import java.util.Iterator;

import kotlin.coroutines.Continuation;

import coroutines.ContinuationImpl;

public final class ChannelLoadContinuation extends ContinuationImpl {
    public ChatListViewModel L$0;
    public Collection L$1;
    public Iterator L$2;
    public Channel L$3;
    public Object result;
    public int label;
    public final ChatListViewModel this$0;

    public ChannelLoadContinuation(ChatListViewModel chatListViewModel, Continuation continuation) {
        super(continuation);
        this.this$0 = chatListViewModel;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object objSendResumeRequest;
        this.result = obj;
        int i8 = this.label;
        this.label = i8 | Integer.MIN_VALUE;
        objSendResumeRequest = ChatListViewModel.sendResumeRequest(this.this$0, this);
        // Passed back unwrapped.
        return objSendResumeRequest;
    }
}
