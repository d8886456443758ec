/*
 * Builds one full Netty response in memory that servlet code fills through status, headers,
 * cookies and the output stream or writer, then sends it in a single write. The constructor seeds
 * the cookie list from the request through the inherited encodeCookies, creates a 200 response
 * with the request's protocol version and gives the output stream the response's content buffer.
 * send() may run once: it flushes the writer, appends an HTML error page when the status is 400 or
 * above, generates headers and writes through channelHolder's channel. exception() records a
 * throwable and sets 500 so that page shows it.
 */
package net.cyrifen.http.netty.servlet;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.Cookie;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import net.cyrifen.http.netty.ChannelHolder;
import net.cyrifen.http.netty.util.RendingErrorUtil;

public class NettyHttpServletResponse extends NettyHttpServlet implements HttpServletResponse {
    private List<Cookie> cookieList = new ArrayList<Cookie>();
    private DefaultFullHttpResponse httpResponse;
    private NettyHttpServletOutputStream outputStream;
    private ChannelHolder channelHolder;
    private Throwable throwable;
    private PrintWriter writer;
    private String characterEncoding;
    /**
     * Volatile so isCommitted on another thread sees the flag set by send.
     */
    private volatile boolean isCommit = false;

    public NettyHttpServletResponse(DefaultHttpRequest httpRequest, ChannelHolder channelHolder) {
        // These request cookies go back out in the Set-Cookie header built by generateHeader.
        cookieList.addAll(Arrays.asList(encodeCookies(httpRequest)));
        this.httpResponse = new DefaultFullHttpResponse(
                httpRequest.getProtocolVersion(),
                HttpResponseStatus.OK
        );
        this.channelHolder = channelHolder;
        // The stream is given the response's content buffer, so bytes written to it become the
        // body.
        this.outputStream = new NettyHttpServletOutputStream(this.httpResponse.content());
    }

    @Override
    public void addCookie(javax.servlet.http.Cookie cookie) {
        if (cookie == null) throw new IllegalArgumentException("cookie is null");
        cookieList.add(encodeCookie(cookie));
    }

    public void send() {
        // The flag is set before any work, so a failure midway still leaves the response committed
        // and a retry throws.
        if (isCommit) throw new IllegalStateException("Rresponse had commit!");
        isCommit = true;
        try {
            // The writer buffers characters; flushing pushes them into the body before
            // Content-Length is computed.
            if (writer != null) writer.flush();
            // For sendError(404) the status text, e.g. "404 Not Found", is both title and content;
            // a recorded throwable replaces the content. The page is appended after any body
            // already written, and getBytes uses the platform default charset.
            if (httpResponse.getStatus().code() >= 400) {
                // render an error page, showing the exception when one was recorded
                String content = httpResponse.getStatus().toString();
                if (throwable != null) {
                    content = RendingErrorUtil.rendingException(throwable);
                }
                String htmlContent = RendingErrorUtil.rendingError(
                        httpResponse.getStatus().toString(),
                        content
                );
                httpResponse.content().writeBytes(htmlContent.getBytes());
            }
            // Runs after the error page is added so Content-Length counts it.
            generateHeader();
            // writeAndFlush hands the response to Netty, which releases it after writing, hence
            // the zero count checked in the listener; channelHolder.write() runs whether the write
            // succeeded or failed.
            channelHolder.channel().writeAndFlush(httpResponse).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    channelHolder.write();
                    assert httpResponse.refCnt() == 0;
                }
            });
        } finally {
            assert httpResponse.refCnt() == 1;
        }
    }

    private void generateHeader() {
        // Adds the charset only when a content type is set: "text/html" with UTF-8 becomes
        // "text/html; charset=UTF-8". getMimeType drops existing parameters, so an earlier charset
        // is replaced.
        if (characterEncoding != null && getContentType() != null) {
            setContentType(HttpUtil.getMimeType(httpResponse) + "; charset=" + characterEncoding);
        }
        httpResponse.headers().add("version", httpResponse.getProtocolVersion().text());
        httpResponse.headers().add("status", httpResponse.getStatus().toString());
        httpResponse.headers().add("Date", new Date());
        httpResponse.headers().add("Server", "DubboM-server");
        // set rather than add, so the actual body size overrides any value from setContentLength.
        httpResponse.headers().set("Content-Length", httpResponse.content().readableBytes());
        httpResponse.headers().add("Last-Modified", new Date());
        // encode returns one string per cookie and add with a list adds each as its own Set-Cookie
        // header; an empty list adds none.
        httpResponse.headers().add("Set-Cookie", ServerCookieEncoder.LAX.encode(cookieList));
    }

    @Override
    public boolean containsHeader(String s) {
        return httpResponse.headers().contains(s);
    }

    @Override
    public String encodeURL(String s) {
        throw reject();
    }

    @Override
    public String encodeRedirectURL(String s) {
        throw reject();
    }

    @Override
    public String encodeUrl(String s) {
        throw reject();
    }

    @Override
    public String encodeRedirectUrl(String s) {
        throw reject();
    }

    @Override
    public void sendError(int i, String s) throws IOException {
        httpResponse.setStatus(HttpResponseStatus.valueOf(i));
        // The message is appended to any existing body in the platform default charset, and send
        // later wraps it in the error page.
        httpResponse.content().writeBytes(s.getBytes());
    }

    @Override
    public void sendError(int i) throws IOException {
        httpResponse.setStatus(HttpResponseStatus.valueOf(i));
    }

    public void exception(Throwable throwable){
        httpResponse.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
        this.throwable=throwable;
    }

    @Override
    public void sendRedirect(String s) throws IOException {
        throw reject();
    }

    @Override
    public void setDateHeader(String s, long l) {
        throw reject();
    }

    @Override
    public void addDateHeader(String s, long l) {
        throw reject();
    }

    @Override
    public void setHeader(String s, String s1) {
        httpResponse.headers().set(s, s1);
    }

    @Override
    public void addHeader(String s, String s1) {
        httpResponse.headers().add(s, s1);
    }

    @Override
    public void setIntHeader(String s, int i) {
        httpResponse.headers().set(s, String.valueOf(i));
    }

    @Override
    public void addIntHeader(String s, int i) {
        httpResponse.headers().add(s, String.valueOf(i));
    }

    @Override
    public void setStatus(int i) {
        httpResponse.setStatus(HttpResponseStatus.valueOf(i));
    }

    @Override
    public void setStatus(int i, String s) {
        // The message argument is ignored; only the code is used.
        httpResponse.setStatus(HttpResponseStatus.valueOf(i));
    }

    @Override
    public int getStatus() {
        return httpResponse.getStatus().code();
    }

    @Override
    public String getHeader(String s) {
        return httpResponse.headers().get(s);
    }

    @Override
    public Collection<String> getHeaders(String s) {
        return httpResponse.headers().getAll(s);
    }

    @Override
    public Collection<String> getHeaderNames() {
        return httpResponse.headers().names();
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    @Override
    public String getContentType() {
        return httpResponse.headers().get("Content-Type");
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // Created once; the charset is fixed at the first call, so a later
            // setCharacterEncoding changes only the Content-Type header.
            writer = new PrintWriter(characterEncoding == null ? new OutputStreamWriter(getOutputStream())
                    : new OutputStreamWriter(getOutputStream(), characterEncoding));
        }
        return writer;
    }

    @Override
    public void setCharacterEncoding(String s) {
        characterEncoding = s;
    }

    @Override
    public void setContentLength(int i) {
        httpResponse.headers().set("Content-Length", i);
    }

    @Override
    public void setContentType(String s) {
        httpResponse.headers().set("Content-Type", s);
    }

    @Override
    public void setBufferSize(int i) {
        throw reject();
    }

    @Override
    public int getBufferSize() {
        throw reject();
    }

    @Override
    public void flushBuffer() throws IOException {
        throw reject();
    }

    @Override
    public void resetBuffer() {
        throw reject();
    }

    @Override
    public boolean isCommitted() {
        return isCommit;
    }

    @Override
    public void reset() {
        throw reject();
    }

    @Override
    public void setLocale(Locale locale) {
        throw reject();
    }

    @Override
    public Locale getLocale() {
        throw reject();
    }
}
