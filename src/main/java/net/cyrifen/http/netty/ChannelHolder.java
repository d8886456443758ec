package net.cyrifen.http.netty;

import io.netty.channel.Channel;

/**
 * The connection a response is written through; {@link #write()} follows the flush of the response.
 */
public class ChannelHolder {

    private Channel channel;

    private boolean keepAlive;

    public ChannelHolder(Channel channel, boolean keepAlive) {
        this.channel = channel;
        this.keepAlive = keepAlive;
    }

    public Channel channel() {
        return channel;
    }

    public void write() {
        if (!keepAlive) {
            channel.close();
        }
    }
}
