package org.dordevel.lanproxy.client;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The channel to the proxy server, null while not connected, and to the lan targets by user id.
 */
public class ClientChannelMannager {

    private static volatile Channel cmdChannel;

    private static final Map<String, Channel> REAL_SERVER_CHANNELS = new ConcurrentHashMap<String, Channel>();

    public static Channel getCmdChannel() {
        return cmdChannel;
    }

    public static void setCmdChannel(Channel channel) {
        cmdChannel = channel;
    }

    public static void addRealServerChannel(String userId, Channel channel) {
        REAL_SERVER_CHANNELS.put(userId, channel);
    }

    public static Channel getRealServerChannel(String userId) {
        return REAL_SERVER_CHANNELS.get(userId);
    }

    /**
     * Whoever removes a channel handles its close, so each close is told once.
     */
    public static Channel removeRealServerChannel(String userId) {
        return REAL_SERVER_CHANNELS.remove(userId);
    }

    public static void clearRealServerChannels() {
        for (Channel channel : REAL_SERVER_CHANNELS.values()) {
            channel.close();
        }
        REAL_SERVER_CHANNELS.clear();
    }
}
