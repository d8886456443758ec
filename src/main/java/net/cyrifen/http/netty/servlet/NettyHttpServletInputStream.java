/*
 * Streams a request body from a Netty buffer one byte at a time, moving its reader index, and
 * returns -1 once nothing is left to read.
 */
package net.cyrifen.http.netty.servlet;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import javax.servlet.ServletInputStream;

public class NettyHttpServletInputStream extends ServletInputStream {

    private ByteBuf content;

    public NettyHttpServletInputStream(ByteBuf content) {
        this.content = content;
    }

    @Override
    public int read() throws IOException {
        if (!content.isReadable()) {
            return -1;
        }
        // The mask maps the signed byte into 0..255, so a 0xFF byte is not mistaken for end of
        // stream.
        return content.readByte() & 0xff;
    }
}
