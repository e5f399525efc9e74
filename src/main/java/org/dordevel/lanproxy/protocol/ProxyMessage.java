package org.dordevel.lanproxy.protocol;

/**
 * A tunnel message; uri is the client key in AUTH and the user id in the others.
 */
public class ProxyMessage {

    public static final byte TYPE_AUTH = 1;

    /** To the client: connect to data, "host:port"; back: connected, start reading. */
    public static final byte TYPE_CONNECT = 2;

    public static final byte TYPE_TRANSFER = 3;

    public static final byte TYPE_DISCONNECT = 4;

    private final byte type;

    private final String uri;

    private final byte[] data;

    public ProxyMessage(byte type, String uri, byte[] data) {
        this.type = type;
        this.uri = uri;
        this.data = data == null ? new byte[0] : data;
    }

    public byte getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    public byte[] getData() {
        return data;
    }
}
