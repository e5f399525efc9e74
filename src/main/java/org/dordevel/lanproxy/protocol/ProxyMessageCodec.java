/*
 * Turns ProxyMessages into length-prefixed frames and back again; decode waits until a whole frame
 * is buffered before reading it.
 */
package org.dordevel.lanproxy.protocol;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.*;
import io.netty.util.CharsetUtil;

import java.util.List;

/**
 * Frame: 4-byte length, type, uri length, uri (UTF-8), data. One a channel: it keeps partial frames.
 */
public class ProxyMessageCodec extends ByteToMessageCodec<ProxyMessage> {

    @Override
    protected void encode(ChannelHandlerContext ctx, ProxyMessage msg, ByteBuf out) throws Exception {
        byte[] uri = msg.getUri().getBytes(CharsetUtil.UTF_8);
        // The length counts everything after itself: the type byte, the uri length byte, the uri
        // and the data. For example, uri "17" with 5 data bytes gives 2 + 2 + 5 = 9.
        out.writeInt(2 + uri.length + msg.getData().length);
        out.writeByte(msg.getType());
        out.writeByte(uri.length);
        out.writeBytes(uri);
        out.writeBytes(msg.getData());
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        if (in.readableBytes() < 4) {
            return;
        }
        // getInt peeks without moving the reader index, so an incomplete frame stays in the buffer
        // for the next call.
        int length = in.getInt(in.readerIndex());
        if (in.readableBytes() < 4 + length) {
            return;
        }
        in.skipBytes(4);
        byte type = in.readByte();
        int uriLength = in.readUnsignedByte();
        String uri = in.readCharSequence(uriLength, CharsetUtil.UTF_8).toString();
        // Whatever remains of the frame after the type, the uri length and the uri is the data.
        byte[] data = new byte[length - 2 - uriLength];
        in.readBytes(data);
        out.add(new ProxyMessage(type, uri, data));
    }
}
