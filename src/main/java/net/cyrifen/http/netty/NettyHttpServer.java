/*
 * Starts an HTTP server on the port in the first argument and creates the servlet named by the
 * second through its no-argument constructor. Every accepted connection gets an HTTP codec and
 * then its own handler, and all those handlers share one servlet instance and one cached thread
 * pool.
 */
package net.cyrifen.http.netty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.Servlet;

/**
 * Serves one servlet over HTTP: {@code NettyHttpServer <port> <servlet class name>}.
 */
public class NettyHttpServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        final Servlet servlet = (Servlet) Class.forName(args[1]).newInstance();
        final ExecutorService workers = Executors.newCachedThreadPool();
        // The first sync waits for the bind, and the second blocks main until the server channel
        // closes, so main does not return while serving.
        new ServerBootstrap()
                .group(new NioEventLoopGroup())
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        channel.pipeline().addLast(new HttpServerCodec(), new NettyHttpServerHandler(servlet, workers));
                    }
                })
                .bind(port).sync().channel().closeFuture().sync();
    }
}
