/*
 * Zero-argument action that reads the captured channel's id when run and passes it to the stored
 * callback. All three kind branches do the same work, so kind does not change the outcome.
 */
package app.chat.ui3;

import app.chat.actions.ChannelIdHandler;
import com.midedor.shared.domain.model.Channel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ChannelIdCallback implements Function0 {
    public final Function1 callback;
    public final Channel channel;
    public final int kind;

    public ChannelIdCallback(ChannelIdHandler handler, Channel channel, int i) {
        this.kind = i;
        // The handler is held as a plain Function1 and receives the id string.
        this.callback = handler;
        this.channel = channel;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                String string = this.channel.getId();
                this.callback.invoke(string);
                return Unit.INSTANCE;
            case 1:
                String string2 = this.channel.getId();
                this.callback.invoke(string2);
                return Unit.INSTANCE;
            default:
                String string3 = this.channel.getId();
                this.callback.invoke(string3);
                return Unit.INSTANCE;
        }
    }
}
