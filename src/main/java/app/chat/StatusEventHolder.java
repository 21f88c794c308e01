/*
 * Same shape as ChatEventHolder: one TransportBackend from ChannelFactory.create(0, 8, null, 5),
 * exposed directly as channel and wrapped as flow.
 */
package app.chat;

import events.ChannelFactory;
import events.FlowSource;
import events.TransportBackend;

public final class StatusEventHolder {
    public final TransportBackend channel;
    public final FlowSource flow;

    public StatusEventHolder() {
        TransportBackend defaultChannel = ChannelFactory.create(0, 8, null, 5);
        this.channel = defaultChannel;
        this.flow = new FlowSource(defaultChannel);
    }
}
