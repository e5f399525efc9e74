/*
 * Relays user sessions between the proxy server and lan targets on the client side. The outer
 * handler reads decoded ProxyMessages from the command channel, and CONNECT opens a target through
 * the shared bootstrap. RealServerChannelHandler sends each target's bytes and close back over the
 * command channel it finds in ClientChannelMannager. That channel map and the user id attribute on
 * each target channel tie every target to its session.
 */
package org.dordevel.lanproxy.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.*;
import io.netty.channel.*;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.util.*;

import org.dordevel.lanproxy.client.portal.ClientStats;
import org.dordevel.lanproxy.protocol.ProxyMessage;
import org.slf4j.*;

/**
 * The server's messages: CONNECT opens the lan target and answers CONNECT once it is up (DISCONNECT
 * when it fails), TRANSFER writes to the target, DISCONNECT closes it.
 */
public class ClientChannelHandler extends SimpleChannelInboundHandler<ProxyMessage> {

    private static Logger logger = LoggerFactory.getLogger(ClientChannelHandler.class);

    private static final AttributeKey<String> USER_ID = AttributeKey.valueOf("userId");

    private final Bootstrap realServerBootstrap;

    public ClientChannelHandler(Bootstrap realServerBootstrap) {
        this.realServerBootstrap = realServerBootstrap;
    }

    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, ProxyMessage msg) throws Exception {
        final String userId = msg.getUri();
        // A DISCONNECT removes the entry rather than reading it, so the target's later
        // channelInactive finds nothing to remove and sends no DISCONNECT back.
        Channel target = msg.getType() == ProxyMessage.TYPE_DISCONNECT
                ? ClientChannelMannager.removeRealServerChannel(userId) : ClientChannelMannager.getRealServerChannel(userId);
        if (msg.getType() == ProxyMessage.TYPE_CONNECT) {
            final String lan = new String(msg.getData(), CharsetUtil.UTF_8);
            int colon = lan.lastIndexOf(':');
            realServerBootstrap.connect(lan.substring(0, colon), Integer.parseInt(lan.substring(colon + 1)))
                    .addListener(new ChannelFutureListener() {

                        @Override
                        public void operationComplete(ChannelFuture future) throws Exception {
                            // Runs before the target is first read, so its user id is there in time.
                            if (future.isSuccess()) {
                                future.channel().attr(USER_ID).set(userId);
                                ClientChannelMannager.addRealServerChannel(userId, future.channel());
                                ClientStats.getInstance().beginSession(userId, lan);
                            } else {
                                logger.warn("connect to {} failed: {}", lan, future.cause().toString());
                            }
                            // A reply goes back whether or not the connect worked: CONNECT lets
                            // the server start reading the user, and DISCONNECT makes it drop the
                            // user.
                            ctx.writeAndFlush(new ProxyMessage(future.isSuccess() ? ProxyMessage.TYPE_CONNECT
                                    : ProxyMessage.TYPE_DISCONNECT, userId, null));
                        }
                    });
        } else if (target != null && msg.getType() == ProxyMessage.TYPE_TRANSFER) {
            // Counted from the payload length before the write is handed to the target.
            ClientStats.getInstance().addBytesFromServer(userId, msg.getData().length);
            target.writeAndFlush(Unpooled.wrappedBuffer(msg.getData()));
        } else if (target != null && msg.getType() == ProxyMessage.TYPE_DISCONNECT) {
            // Closing fires the target's channelInactive, but the entry was already removed above,
            // so that handler sends nothing and ends no session twice.
            target.close();
            ClientStats.getInstance().endSession(userId);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Closing the command channel fires the close listener in ProxyClientContainer, which
        // closes the targets and schedules a reconnect.
        logger.warn("server channel closed: {}", cause.toString());
        ctx.close();
    }

    /**
     * On each target channel: its bytes go to the server as TRANSFER, its close as DISCONNECT.
     */
    @Sharable
    static class RealServerChannelHandler extends SimpleChannelInboundHandler<ByteBuf> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf buf) throws Exception {
            // ByteBufUtil.getBytes copies the readable bytes, and SimpleChannelInboundHandler
            // releases buf once this method returns.
            ClientStats.getInstance().addBytesToServer(ctx.channel().attr(USER_ID).get(), buf.readableBytes());
            send(ctx, ProxyMessage.TYPE_TRANSFER, ByteBufUtil.getBytes(buf));
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            String userId = ctx.channel().attr(USER_ID).get();
            // A target closed by the server's DISCONNECT was already removed from the map, so this
            // branch reports only closes that start on the target's side.
            if (userId != null && ClientChannelMannager.removeRealServerChannel(userId) != null) {
                ClientStats.getInstance().endSession(userId);
                send(ctx, ProxyMessage.TYPE_DISCONNECT, null);
            }
        }

        private static void send(ChannelHandlerContext ctx, byte type, byte[] data) {
            // The command channel is null while reconnecting, so the message is dropped;
            // clearRealServerChannels closes the targets in that case anyway.
            Channel cmdChannel = ClientChannelMannager.getCmdChannel();
            if (cmdChannel != null) {
                cmdChannel.writeAndFlush(new ProxyMessage(type, ctx.channel().attr(USER_ID).get(), data));
            }
        }
    }
}
