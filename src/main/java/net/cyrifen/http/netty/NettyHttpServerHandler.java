/*
 * Assembles each decoded HTTP request on a connection and runs the servlet once the last content
 * part arrives. The servlet call, the marking of the request as completed and the sending of the
 * response run on the shared worker pool, not on the connection's event loop thread. Requests on a
 * keep-alive connection reuse this handler one after another.
 */
package net.cyrifen.http.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.LastHttpContent;

import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

import net.cyrifen.http.netty.servlet.NettyHttpServletRequest;
import net.cyrifen.http.netty.servlet.NettyHttpServletResponse;

/**
 * One per connection: gathers a request, then runs the servlet on a worker thread and sends its response.
 */
public class NettyHttpServerHandler extends SimpleChannelInboundHandler<HttpObject> {

    private Servlet servlet;

    private ExecutorService workers;

    /**
     * The request being assembled; it is replaced at each new request head.
     */
    private NettyHttpServletRequest request;

    public NettyHttpServerHandler(Servlet servlet, ExecutorService workers) {
        this.servlet = servlet;
        this.workers = workers;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, HttpObject msg) {
        if (msg instanceof HttpRequest) {
            // A message can be a head, content and last content at once, as a full request is, so
            // these checks are separate ifs and not else branches.
            request = new NettyHttpServletRequest((DefaultHttpRequest) msg, ctx.channel());
        }
        if (msg instanceof HttpContent) {
            request.readContent((HttpContent) msg);
        }
        if (msg instanceof LastHttpContent) {
            // The field is copied into a final local, so the worker keeps this request even after
            // a later head on the same connection replaces the field.
            final NettyHttpServletRequest request = this.request;
            final NettyHttpServletResponse response = new NettyHttpServletResponse(request.getHttpRequest(),
                    new ChannelHolder(ctx.channel(), HttpUtil.isKeepAlive(request.getHttpRequest())));
            workers.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        servlet.service(request, response);
                    } catch (Throwable t) {
                        // A throwable from the servlet goes to the response, so a failing servlet
                        // still leads to request.completed() and send() below.
                        response.exception(t);
                    }
                    request.completed();
                    response.send();
                }
            });
        }
    }
}
