/*
 * Appends every written byte to a Netty buffer, which keeps only the low eight bits of the int it
 * is given.
 */
package net.cyrifen.http.netty.servlet;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class NettyHttpServletOutputStream extends ServletOutputStream {

    private ByteBuf content;

    public NettyHttpServletOutputStream(ByteBuf content) {
        this.content = content;
    }

    @Override
    public void write(int b) throws IOException {
        content.writeByte(b);
    }
}
