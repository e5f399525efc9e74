/*
 * Runs the proxy server's listeners on one boss group and one worker group. One or two ports take
 * client connections that speak the ProxyMessage protocol, and one user port per configured
 * mapping takes outside users. start binds the client ports and fails hard if they cannot be
 * bound. It then registers for ProxyConfig changes and runs onChanged once to bind the user ports.
 * userPorts records the ports already bound, so each update binds only new ones.
 */
package org.dordevel.lanproxy.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.*;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.*;

import java.io.File;
import java.util.*;

import org.dordevel.lanproxy.common.Config;
import org.dordevel.lanproxy.common.container.Container;
import org.dordevel.lanproxy.protocol.ProxyMessageCodec;
import org.dordevel.lanproxy.server.config.ProxyConfig;
import org.dordevel.lanproxy.server.config.ProxyConfig.Client;
import org.dordevel.lanproxy.server.config.ProxyConfig.ClientProxyMapping;
import org.slf4j.*;

/**
 * The proxy server: clients connect to server.port (with ssl.enable also to ssl.port over TLS);
 * the configured inet ports are bound for users, anew at each ProxyConfig update.
 */
public class ProxyServerContainer implements Container, ProxyConfig.ConfigChangedListener {

    private static Logger logger = LoggerFactory.getLogger(ProxyServerContainer.class);

    private final NioEventLoopGroup bossGroup = new NioEventLoopGroup(1);

    private final NioEventLoopGroup workerGroup = new NioEventLoopGroup();

    /**
     * Every port, for clients and users alike, listens on this address.
     */
    private final String bindHost = Config.getInstance().getStringValue("server.bind", "0.0.0.0");

    /**
     * Touched only in the synchronized onChanged, which both start and each config update call.
     */
    private final Set<Integer> userPorts = new HashSet<Integer>();

    @Override
    public void start() {
        Config config = Config.getInstance();
        // syncUninterruptibly rethrows a failed bind, so start fails if the client port is taken.
        bind(config.getIntValue("server.port", 4900), null, false).syncUninterruptibly();
        if (config.getBooleanValue("ssl.enable", false)) {
            try {
                // The cert and key files are read when the context is built; a build failure is
                // wrapped and thrown from start.
                bind(config.getIntValue("ssl.port", 4993), SslContextBuilder.forServer(
                        new File(config.getStringValue("ssl.cert", "")), new File(config.getStringValue("ssl.key", "")))
                        .build(), false).syncUninterruptibly();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
        // The listener is added before the first onChanged, so an update arriving in between still
        // gets a binding pass, and synchronized keeps the two passes apart.
        ProxyConfig.getInstance().addConfigChangedListener(this);
        onChanged();
    }

    /**
     * User channels are not read before their client has connected the target.
     */
    private ChannelFuture bind(int port, final SslContext sslContext, final boolean users) {
        // Each call builds its own ServerBootstrap on the shared groups and waits for the bind, so
        // the returned future is already done when the caller checks it.
        return new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.AUTO_READ, !users).childHandler(new ChannelInitializer<SocketChannel>() {

                    @Override
                    public void initChannel(SocketChannel ch) throws Exception {
                        // Only client ports get TLS; user ports are always bound with a null
                        // context.
                        if (sslContext != null) {
                            ch.pipeline().addLast(sslContext.newHandler(ch.alloc()));
                        }
                        if (users) {
                            ch.pipeline().addLast(new ServerChannelHandler.UserChannelHandler());
                        } else {
                            // Each client connection gets its own codec and ServerChannelHandler,
                            // whose fields hold that client's key and users.
                            ch.pipeline().addLast(new ProxyMessageCodec(), new ServerChannelHandler());
                        }
                    }
                }).bind(bindHost, port).awaitUninterruptibly();
    }

    /**
     * Binds the new user ports. A dropped mapping's port stays bound, and its users are closed, as
     * no client owns them; a port that cannot be bound is tried again at the next update.
     */
    @Override
    public synchronized void onChanged() {
        for (Client client : ProxyConfig.getInstance().getClients()) {
            for (ClientProxyMapping mapping : client.getProxyMappings()) {
                int port = mapping.getInetPort();
                // A port is bound only once, so an inet port listed in two mappings is bound for
                // the first and skipped for the second.
                if (!userPorts.contains(port)) {
                    ChannelFuture future = bind(port, null, true);
                    if (future.isSuccess()) {
                        userPorts.add(port);
                    }
                    logger.info("user port {}: {}", port, future.isSuccess() ? "bound" : future.cause());
                }
            }
        }
    }

    @Override
    public void stop() {
        // Shutting the groups down closes both the listening channels and the connected ones.
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }
}
