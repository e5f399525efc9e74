/*
 * Runs a local HTTP console for the proxy client on an address and port read from Config, and
 * reports its URL once bound. The constructor reads all settings and creates the event loops.
 * start builds a connect-only Bootstrap and an HTTP server pipeline, and hands the same
 * ClientPortalHandler the token, bind address and server details. After a successful bind the
 * token is written to a file and a browser may be opened. The worker loop serves both accepted
 * connections and test connects, and stop shuts down both loops.
 */
package org.dordevel.lanproxy.client.portal;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.security.SecureRandom;

import org.dordevel.lanproxy.client.ClientChannelMannager;
import org.dordevel.lanproxy.common.Config;
import org.dordevel.lanproxy.common.container.Container;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local client management console: Netty HTTP server with token check and host-bound listening.
 */
public class ClientPortalContainer implements Container {

    private static Logger logger = LoggerFactory.getLogger(ClientPortalContainer.class);

    private static final int MAX_CONTENT_LENGTH = 64 * 1024;

    private static final String TOKEN_FILE = "/logs/portal-token.txt";

    private final NioEventLoopGroup bossGroup;

    private final NioEventLoopGroup workerGroup;

    private final boolean enabled;

    private final String bindHost;

    private final int bindPort;

    /**
     * Holds either the configured portal.token or a random one, and appears as the t query
     * parameter of the printed URL.
     */
    private final String token;

    /**
     * True only when bindHost is one of the exact loopback spellings matched by isLoopback; start
     * warns when it is false.
     */
    private final boolean loopbackOnly;

    private final String serverHost;

    private final int serverPort;

    private final boolean sslEnabled;

    private final String clientKey;

    private final boolean autoOpen;

    private Bootstrap testBootstrap;

    public ClientPortalContainer() {
        Config config = Config.getInstance();
        this.enabled = config.getBooleanValue("portal.enable", true);
        this.bindHost = config.getStringValue("portal.host", "127.0.0.1").trim();
        this.bindPort = config.getIntValue("portal.port", 8081);
        this.autoOpen = config.getBooleanValue("portal.autoopen", false);

        this.loopbackOnly = isLoopback(bindHost);
        this.token = normalizeToken(config.getStringValue("portal.token", ""));

        this.serverHost = config.getStringValue("server.host", "127.0.0.1");
        this.sslEnabled = config.getBooleanValue("ssl.enable", false);
        // sslEnabled must be read first because it picks the default port: 4993 with SSL, 4900
        // without.
        this.serverPort = config.getIntValue("server.port", sslEnabled ? 4993 : 4900);
        this.clientKey = config.getStringValue("client.key", "");

        // The loops are created here rather than in start, so stop can shut them down even when
        // the portal is disabled and start returned early.
        this.bossGroup = new NioEventLoopGroup(1);
        this.workerGroup = new NioEventLoopGroup(2);
    }

    @Override
    public void start() {
        if (!enabled) {
            logger.info("client portal disabled");
            return;
        }
        if (!loopbackOnly) {
            logger.warn("client portal listens on {}, host header check is disabled", bindHost);
        }

        // Runs on workerGroup, so test connects share the threads that serve portal requests; the
        // 3000 ms connect timeout bounds each attempt.
        testBootstrap = new Bootstrap();
        testBootstrap.group(workerGroup);
        testBootstrap.channel(NioSocketChannel.class);
        testBootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000);
        testBootstrap.handler(new ChannelInitializer<SocketChannel>() {

            @Override
            public void initChannel(SocketChannel ch) throws Exception {
                // no inbound traffic needed; connectivity only
            }
        });

        // One handler instance is created here and added to every accepted connection's pipeline,
        // so it is shared across channels.
        final ClientPortalHandler handler = new ClientPortalHandler(token, loopbackOnly, bindHost, bindPort,
                testBootstrap, serverHost, serverPort, sslEnabled, clientKey);

        ServerBootstrap bootstrap = new ServerBootstrap();
        bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {

                    @Override
                    public void initChannel(SocketChannel ch) throws Exception {
                        ChannelPipeline pipeline = ch.pipeline();
                        // Order matters: the codec decodes bytes into HTTP parts, and the
                        // aggregator joins them into a full request before the handler sees it.
                        // Bodies over 64 KiB are not passed on as a full request.
                        pipeline.addLast(new HttpServerCodec());
                        pipeline.addLast(new HttpObjectAggregator(MAX_CONTENT_LENGTH));
                        pipeline.addLast(handler);
                    }
                });

        final String url = "http://" + displayHost() + ":" + bindPort + "/?t=" + token;
        bootstrap.bind(bindHost, bindPort).addListener(new ChannelFutureListener() {

            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                // Runs on an event loop thread after the bind completes; the token file and
                // browser are touched only on success, so a failed bind writes and opens nothing.
                if (future.isSuccess()) {
                    logger.info("client portal started at {}", url);
                    writeTokenFile();
                    openBrowser(url);
                } else {
                    logger.error("client portal bind failed, " + bindHost + ":" + bindPort, future.cause());
                    future.channel().close();
                }
            }
        });
    }

    @Override
    public void stop() {
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }

    private String displayHost() {
        return !loopbackOnly ? bindHost : bindHost.contains(":") ? "[::1]" : "127.0.0.1";
    }

    /**
     * Skipped when the app.home system property is unset or blank. Otherwise the token is written
     * as UTF-8 to logs/portal-token.txt under it, replacing any earlier content, with missing
     * directories created first; failures are only logged.
     */
    private void writeTokenFile() {
        String appHome = System.getProperty("app.home");
        if (appHome == null || appHome.trim().isEmpty()) {
            return;
        }
        File file = new File(appHome + TOKEN_FILE);
        OutputStream out = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            out.write(token.getBytes("UTF-8"));
        } catch (Exception ex) {
            logger.warn("write portal token file failed", ex);
        } finally {
            if (out != null) {
                // Errors from close are swallowed so they cannot escape the bind listener.
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Does nothing unless portal.autoopen is true and a desktop is available. Throwable is caught
     * so a desktop failure is logged rather than escaping the bind listener.
     */
    private void openBrowser(String url) {
        if (!autoOpen) {
            return;
        }
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(url));
            }
        } catch (Throwable e) {
            logger.warn("open browser failed", e);
        }
    }

    private static boolean isLoopback(String host) {
        return "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host) || "::1".equals(host)
                || "[::1]".equals(host);
    }

    /**
     * Accepts a trimmed value of 8 to 64 letters, digits, underscores or hyphens. Anything else,
     * including null or blank, is replaced by a random 130-bit number in base 36 of at most 26
     * lowercase characters. Only a non-blank rejected value is logged.
     */
    private static String normalizeToken(String value) {
        if (value != null) {
            String trimmed = value.trim();
            if (!trimmed.isEmpty() && trimmed.matches("[A-Za-z0-9_-]{8,64}")) {
                return trimmed;
            }
            if (!trimmed.isEmpty()) {
                logger.warn("portal.token contains unsupported characters, a random token is generated instead");
            }
        }
        return new BigInteger(130, new SecureRandom()).toString(36);
    }

    /**
     * Shows the first and last four characters of the trimmed key, e.g. "abcdefghij" becomes
     * "abcd****ghij". Keys of eight characters or fewer become "****", and null or blank gives an
     * empty string.
     */
    static String maskClientKey(String key) {
        if (key == null || key.trim().isEmpty()) {
            return "";
        }
        String value = key.trim();
        if (value.length() <= 8) {
            return "****";
        }
        return value.substring(0, 4) + "****" + value.substring(value.length() - 4);
    }

    /**
     * Returns false when no command channel is held; otherwise closes it and returns true without
     * waiting for the close to complete.
     */
    static boolean reconnect() {
        Channel cmdChannel = ClientChannelMannager.getCmdChannel();
        if (cmdChannel == null) {
            return false;
        }
        cmdChannel.close();
        return true;
    }
}
