/*
 * Adapts one Netty multipart HttpData item to the servlet Part interface, exposing its buffered
 * bytes as a stream along with its name, size and, for file uploads, its content type. The
 * constructor records the readable byte count, retains the content buffer and wraps it in a
 * ByteBufInputStream, and each getInputStream call returns that one stream. Writing, deleting and
 * any header lookup throw UnsupportedOperationException.
 */
package net.cyrifen.http.netty.servlet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpData;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import javax.servlet.http.Part;

public class NettyHttpServletPart implements Part {

    private HttpData httpData;

    private InputStream inputStream;

    private long size;

    public NettyHttpServletPart(HttpData httpData) throws IOException {
        this.httpData = httpData;
        // Captured before any reading, because reading the stream advances the buffer's reader
        // index and would shrink readableBytes; getSize therefore stays fixed.
        this.size = httpData.getByteBuf().readableBytes();
        ByteBuf content=httpData.getByteBuf();
        // keep the buffer alive for the lifetime of the stream
        content.retain();
        this.inputStream = new ByteBufInputStream(content);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return inputStream;
    }

    @Override
    public String getContentType() {
        // Plain form attributes are not FileUpload instances, so they report no content type.
        return httpData instanceof FileUpload ? ((FileUpload) httpData).getContentType() : null;
    }

    @Override
    public String getName() {
        return httpData.getName();
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public void write(String fileName) throws IOException {
        throw new UnsupportedOperationException("unsupport write.");
    }

    @Override
    public void delete() throws IOException {
        throw new UnsupportedOperationException("unsupport delete.");
    }

    @Override
    public String getHeader(String s) {
        throw new UnsupportedOperationException("unsupport getHeader.");
    }

    @Override
    public Collection<String> getHeaders(String s) {
        throw new UnsupportedOperationException("unsupport getHeaders.");
    }

    @Override
    public Collection<String> getHeaderNames() {
        throw new UnsupportedOperationException("unsupport getHeaderNames.");
    }

}
