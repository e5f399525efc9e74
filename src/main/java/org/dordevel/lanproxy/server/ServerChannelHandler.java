/*
 * Relays user connections through connected proxy clients, using one ServerChannelHandler per
 * client connection. After AUTH that handler registers itself in the static CLIENTS map. Each user
 * connection's UserChannelHandler finds the owning client there, joins its userChannels under a
 * fresh id and asks it to CONNECT. Client messages find the user by that id: CONNECT starts
 * reading, TRANSFER writes to the user and DISCONNECT closes it. Whichever side removes the id
 * from userChannels reports the close, so each close is sent once.
 */
package org.dordevel.lanproxy.server;

import io.netty.buffer.*;
import io.netty.channel.*;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.dordevel.lanproxy.protocol.ProxyMessage;
import org.dordevel.lanproxy.server.config.ProxyConfig;
import org.dordevel.lanproxy.server.config.ProxyConfig.Client;
import org.dordevel.lanproxy.server.config.ProxyConfig.ClientProxyMapping;
import org.dordevel.lanproxy.server.metrics.MetricsCollector;
import org.slf4j.*;

/**
 * One proxy client's connection, admitted by AUTH with a configured key; when lost, its users close.
 */
public class ServerChannelHandler extends SimpleChannelInboundHandler<ProxyMessage> {

    private static Logger logger = LoggerFactory.getLogger(ServerChannelHandler.class);

    /** The admitted clients, by client key. */
    private static final Map<String, ServerChannelHandler> CLIENTS = new ConcurrentHashMap<String, ServerChannelHandler>();

    /**
     * Ids count up from 1 across all ports and clients and are not reused while the process runs;
     * as strings they travel in the message uri.
     */
    private static final AtomicLong USER_IDS = new AtomicLong();

    /** This client's user channels, by user id. */
    private final Map<String, Channel> userChannels = new ConcurrentHashMap<String, Channel>();

    private Channel channel;

    /**
     * Null until AUTH succeeds; while it is null, any other message closes the connection.
     */
    private String clientKey;

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ProxyMessage msg) throws Exception {
        if (msg.getType() == ProxyMessage.TYPE_AUTH) {
            for (Client client : ProxyConfig.getInstance().getClients()) {
                // An unknown key leaves clientKey null, so the code below closes the connection.
                if (msg.getUri().equals(client.getClientKey())) {
                    channel = ctx.channel();
                    clientKey = msg.getUri();
                    // A second connection with the same key replaces the first in CLIENTS, and
                    // remove(key, this) in channelInactive then leaves the newer one in place.
                    CLIENTS.put(clientKey, this);
                    logger.info("client {} connected from {}", clientKey, channel.remoteAddress());
                    return;
                }
            }
            logger.warn("unknown client key {}, connection closed", msg.getUri());
        }
        // A DISCONNECT removes the user, so the user handler's channelInactive finds no entry and
        // sends nothing back.
        Channel userChannel = clientKey == null ? null : msg.getType() == ProxyMessage.TYPE_DISCONNECT
                ? userChannels.remove(msg.getUri()) : userChannels.get(msg.getUri());
        if (clientKey == null) {
            ctx.close();
        } else if (userChannel == null) {
            // Messages for unknown ids, such as users already closed, are dropped.
            return;
        } else if (msg.getType() == ProxyMessage.TYPE_CONNECT) {
            // AUTO_READ has been off since accept, so no user bytes reach the client before its
            // target is connected.
            userChannel.config().setAutoRead(true);
        } else if (msg.getType() == ProxyMessage.TYPE_TRANSFER) {
            userChannel.writeAndFlush(Unpooled.wrappedBuffer(msg.getData()));
        } else if (msg.getType() == ProxyMessage.TYPE_DISCONNECT) {
            userChannel.close();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (clientKey != null) {
            CLIENTS.remove(clientKey, this);
            logger.info("client {} disconnected", clientKey);
        }
        // Closing each user fires its channelInactive, which removes that user from userChannels.
        for (Channel userChannel : userChannels.values()) {
            userChannel.close();
        }
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.warn("client channel closed: {}", cause.toString());
        ctx.close();
    }

    /**
     * A user on an inet port, relayed through the owning client, or closed when it is not connected.
     */
    static class UserChannelHandler extends ChannelDuplexHandler {

        /**
         * Assigned when the handler is created, one id per user connection.
         */
        private final String userId = String.valueOf(USER_IDS.incrementAndGet());

        private MetricsCollector metrics;

        private ServerChannelHandler client;

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            // The local port is the inet port the user connected to; it selects both the metrics
            // and the owning mapping.
            int port = ((InetSocketAddress) ctx.channel().localAddress()).getPort();
            metrics = MetricsCollector.getCollector(port);
            metrics.changeChannels(1);
            for (Client config : ProxyConfig.getInstance().getClients()) {
                for (ClientProxyMapping mapping : config.getProxyMappings()) {
                    ServerChannelHandler owner = CLIENTS.get(config.getClientKey());
                    if (mapping.getInetPort() == port && owner != null) {
                        client = owner;
                        client.userChannels.put(userId, ctx.channel());
                        client.send(ProxyMessage.TYPE_CONNECT, userId, mapping.getLan().getBytes(CharsetUtil.UTF_8));
                    }
                }
            }
            // With no connected client owning the port, the user is closed at once; its
            // channelInactive still runs, with metrics set and client null.
            if (client == null) {
                ctx.close();
            }
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            ByteBuf buf = (ByteBuf) msg;
            // Counted on arrival, then copied into the message; the buffer is released here
            // because this handler passes nothing further down the pipeline.
            metrics.incrementReadBytes(buf.readableBytes());
            client.send(ProxyMessage.TYPE_TRANSFER, userId, ByteBufUtil.getBytes(buf));
            buf.release();
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            // Counts the bytes written to the user, that is, the data from the client, before
            // passing the write on.
            metrics.incrementWroteBytes(((ByteBuf) msg).readableBytes());
            ctx.write(msg, promise);
        }

        /**
         * The client is told unless it closed this user itself.
         */
        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            metrics.changeChannels(-1);
            if (client != null && client.userChannels.remove(userId) != null) {
                client.send(ProxyMessage.TYPE_DISCONNECT, userId, null);
            }
        }
    }

    private void send(byte type, String userId, byte[] data) {
        // Called only on handlers taken from CLIENTS, which are put there only after AUTH has set
        // channel.
        channel.writeAndFlush(new ProxyMessage(type, userId, data));
    }
}
