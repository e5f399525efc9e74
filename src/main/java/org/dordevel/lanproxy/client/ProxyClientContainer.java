/*
 * Runs the tunnel client and keeps it connected to the proxy server, with a second bootstrap on
 * the same event loop group opening lan targets for ClientChannelHandler. start connects, stores
 * the channel as the command channel and sends AUTH with client.key. The channel's close listener
 * then clears that channel, closes all targets, resets the session stats and schedules start
 * again. stop sets a flag that startLater reads, so no further attempt is scheduled, and then
 * closes the channel and shuts the group down.
 */
package org.dordevel.lanproxy.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.*;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContextBuilder;

import java.util.concurrent.TimeUnit;

import org.dordevel.lanproxy.client.portal.*;
import org.dordevel.lanproxy.common.Config;
import org.dordevel.lanproxy.common.container.Container;
import org.dordevel.lanproxy.protocol.*;
import org.slf4j.*;

/**
 * Connects to the proxy server (TLS with ssl.enable, trusting the JVM's trust store) and sends
 * AUTH; when the channel closes or an attempt fails, it tries again 2 s later, for ever.
 */
public class ProxyClientContainer implements Container {

    private static Logger logger = LoggerFactory.getLogger(ProxyClientContainer.class);

    private final NioEventLoopGroup workerGroup = new NioEventLoopGroup();

    private final Bootstrap bootstrap = new Bootstrap();

    private final Config config = Config.getInstance();

    private final String serverHost = config.getStringValue("server.host", "127.0.0.1");

    private final boolean sslEnabled = config.getBooleanValue("ssl.enable", false);

    /** The portal's default too, so both report the port that is used. */
    private final int serverPort = config.getIntValue("server.port", sslEnabled ? 4993 : 4900);

    /**
     * Volatile because stop runs on the shutdown hook thread while startLater reads the flag on
     * the event loop.
     */
    private volatile boolean stopped;

    /**
     * Only the first call to start is not counted as a reconnect; every later call comes from a
     * scheduled retry.
     */
    private boolean firstAttempt = true;

    public ProxyClientContainer() {
        // Target channels share the worker group, so shutting it down in stop also ends every
        // target connection.
        final Bootstrap realServerBootstrap = new Bootstrap().group(workerGroup).channel(NioSocketChannel.class)
                .handler(new ClientChannelHandler.RealServerChannelHandler());
        bootstrap.group(workerGroup).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {

            @Override
            public void initChannel(SocketChannel ch) throws Exception {
                if (sslEnabled) {
                    // The server's host and port are handed to the TLS engine as its peer.
                    ch.pipeline().addLast(SslContextBuilder.forClient().build().newHandler(ch.alloc(), serverHost, serverPort));
                }
                // Each connection gets a new codec and handler, because the codec buffers partial
                // frames; all of them share the one target bootstrap.
                ch.pipeline().addLast(new ProxyMessageCodec(), new ClientChannelHandler(realServerBootstrap));
            }
        });
    }

    public static void main(String[] args) {
        // The tunnel client starts before the portal, and the hook stops them in the same array
        // order.
        final Container[] containers = { new ProxyClientContainer(), new ClientPortalContainer() };
        for (Container container : containers) {
            container.start();
        }
        Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run() {
                for (Container container : containers) {
                    container.stop();
                }
            }
        });
    }

    @Override
    public void start() {
        // Retries reach this method only through startLater, so a call counts as a reconnect
        // whether the last attempt failed or the channel had closed.
        if (!firstAttempt) {
            ClientStats.getInstance().onReconnect();
        }
        firstAttempt = false;
        bootstrap.connect(serverHost, serverPort).addListener(new ChannelFutureListener() {

            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if (!future.isSuccess()) {
                    logger.warn("connect to proxy server {}:{} failed", serverHost, serverPort);
                    startLater();
                    return;
                }
                // Set before AUTH is sent, so target handlers can reach the server as soon as the
                // first CONNECT arrives.
                ClientChannelMannager.setCmdChannel(future.channel());
                future.channel().writeAndFlush(new ProxyMessage(ProxyMessage.TYPE_AUTH,
                        config.getStringValue("client.key", ""), null));
                ClientStats.getInstance().onConnected();
                logger.info("connected to proxy server {}:{}", serverHost, serverPort);
                future.channel().closeFuture().addListener(new ChannelFutureListener() {

                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        // Cleared first, so RealServerChannelHandler's send drops messages from
                        // the targets closed on the next line instead of writing them to the dead
                        // channel.
                        ClientChannelMannager.setCmdChannel(null);
                        ClientChannelMannager.clearRealServerChannels();
                        ClientStats.getInstance().onDisconnected();
                        ClientStats.getInstance().clearSessions();
                        logger.warn("proxy server channel closed");
                        // A server that drops the client is retried every 2 s, the same as a
                        // failed connect.
                        startLater();
                    }
                });
            }
        });
    }

    private void startLater() {
        if (!stopped) {
            workerGroup.schedule(new Runnable() {

                @Override
                public void run() {
                    start();
                }
            }, 2, TimeUnit.SECONDS);
        }
    }

    @Override
    public void stop() {
        // Set before the channel is closed, so the close listener's startLater sees it and
        // schedules no retry.
        stopped = true;
        Channel channel = ClientChannelMannager.getCmdChannel();
        if (channel != null) {
            channel.close();
        }
        workerGroup.shutdownGracefully();
    }
}
