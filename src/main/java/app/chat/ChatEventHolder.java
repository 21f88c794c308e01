/*
 * Builds one TransportBackend with ChannelFactory.create(0, 16, null, 5) and exposes it directly
 * as channel and wrapped in a FlowSource as flow.
 */
package app.chat;

import events.ChannelFactory;
import events.FlowSource;
import events.TransportBackend;

public final class ChatEventHolder {
    public final TransportBackend channel;
    public final FlowSource flow;

    public ChatEventHolder() {
        TransportBackend defaultChannel = ChannelFactory.create(0, 16, null, 5);
        this.channel = defaultChannel;
        this.flow = new FlowSource(defaultChannel);
    }
}
