/*
 * Answers the client portal's HTTP requests. Each FullHttpRequest is checked for the token and, on
 * a loopback bind, for the Host header, then dispatched on its method and path. The routes read
 * ClientStats, the in-memory log lines or the portal page, or they reconnect or test the server.
 * Every answer, errors included, goes through send, which picks HTML or JSON by the body's type
 * and closes the connection. The connection test is the only route that answers later, from a
 * connect listener on testBootstrap.
 */
package org.dordevel.lanproxy.client.portal;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.*;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.handler.codec.http.*;
import io.netty.util.CharsetUtil;

import java.util.*;

import org.dordevel.lanproxy.common.JsonUtil;

/**
 * The portal's routes. Every request needs the token as t (else 401); on a loopback bind the Host
 * header must be a loopback one (else 403), so no other site's page reaches the portal.
 */
@Sharable
public class ClientPortalHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    private final String token;

    private final boolean loopbackOnly;

    private final int bindPort;

    private final Bootstrap testBootstrap;

    private final String serverHost;

    private final int serverPort;

    private final boolean sslEnabled;

    private final String clientKey;

    /**
     * bindHost is not kept: any loopback spelling is accepted in the Host header.
     */
    public ClientPortalHandler(String token, boolean loopbackOnly, String bindHost, int bindPort,
            Bootstrap testBootstrap, String serverHost, int serverPort, boolean sslEnabled, String clientKey) {
        this.token = token;
        this.loopbackOnly = loopbackOnly;
        this.bindPort = bindPort;
        this.testBootstrap = testBootstrap;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.sslEnabled = sslEnabled;
        this.clientKey = clientKey;
    }

    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
        QueryStringDecoder query = new QueryStringDecoder(request.uri());
        // Only the first t value counts, so "?t=abc&t=x" is checked as "abc".
        List<String> t = query.parameters().get("t");
        String host = request.headers().get(HttpHeaderNames.HOST);
        // The route key joins method and path with a space, so "POST /api/reconnect?t=..." becomes
        // "POST /api/reconnect" without the query.
        String route = request.method().name() + " " + query.path();
        ClientStats stats = ClientStats.getInstance();
        Object body;
        // The token is checked before the Host, so a request without the token gets 401 whatever
        // its Host.
        if (t == null || !token.equals(t.get(0))) {
            send(ctx, HttpResponseStatus.UNAUTHORIZED, "unauthorized");
            return;
        } else if (loopbackOnly && !("127.0.0.1:" + bindPort).equals(host) && !("[::1]:" + bindPort).equals(host)
                && !("localhost:" + bindPort).equalsIgnoreCase(host)) {
            send(ctx, HttpResponseStatus.FORBIDDEN, "forbidden");
            return;
        } else if ("GET /".equals(route)) {
            // The \A delimiter makes next() return the whole resource as one string, which send
            // serves as HTML.
            body = new Scanner(getClass().getResourceAsStream("/portal.html"), "UTF-8").useDelimiter("\\A").next();
        } else if ("GET /api/status".equals(route)) {
            Map<String, Object> status = new LinkedHashMap<String, Object>();
            status.put("connected", stats.isConnected());
            status.put("uptimeSeconds", stats.getUptimeSeconds());
            status.put("reconnectCount", stats.getReconnectCount());
            status.put("serverHost", serverHost);
            status.put("serverPort", serverPort);
            status.put("ssl", sslEnabled);
            // The client key is reported only in masked form.
            status.put("clientKey", ClientPortalContainer.maskClientKey(clientKey));
            status.put("activeSessions", stats.getActiveSessionCount());
            status.put("totalSessions", stats.getTotalSessions());
            status.put("totalBytesFromServer", stats.getTotalBytesFromServer());
            status.put("totalBytesToServer", stats.getTotalBytesToServer());
            body = status;
        } else if ("GET /api/sessions".equals(route)) {
            body = stats.snapshot();
        } else if ("GET /api/traffic".equals(route)) {
            body = stats.trafficSeries();
        } else if ("GET /api/logs".equals(route)) {
            body = MemoryLogAppender.lines();
        } else if ("POST /api/reconnect".equals(route)) {
            body = ClientPortalContainer.reconnect();
        } else if ("POST /api/test".equals(route)) {
            // Taken before the connect starts, so millis is the time until the connect future
            // completed.
            final long begin = System.currentTimeMillis();
            testBootstrap.connect(serverHost, serverPort).addListener(new ChannelFutureListener() {

                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    Map<String, Object> result = new LinkedHashMap<String, Object>();
                    result.put("ok", future.isSuccess());
                    if (future.isSuccess()) {
                        result.put("millis", System.currentTimeMillis() - begin);
                        // The test channel is opened only to time the connect and is closed at
                        // once.
                        future.channel().close();
                    } else {
                        result.put("error", String.valueOf(future.cause()));
                    }
                    send(ctx, HttpResponseStatus.OK, result);
                }
            });
            // Returns without an answer; the listener sends the result on the same ctx once the
            // connect completes, whether it succeeded or failed.
            return;
        } else {
            send(ctx, HttpResponseStatus.NOT_FOUND, "not found");
            return;
        }
        send(ctx, HttpResponseStatus.OK, body);
    }

    /**
     * A String goes as it is, as HTML, anything else as JSON; each answer closes its connection.
     */
    private static void send(ChannelHandlerContext ctx, HttpResponseStatus status, Object body) {
        // Strings, the error texts included, go out as HTML, and maps or lists go through Gson as
        // JSON.
        boolean html = body instanceof String;
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.copiedBuffer(html ? (String) body : JsonUtil.object2json(body), CharsetUtil.UTF_8));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, (html ? "text/html" : "application/json") + "; charset=UTF-8");
        HttpUtil.setContentLength(response, response.content().readableBytes());
        // Because every answer closes its connection, the portal keeps no connection open between
        // requests.
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
}
