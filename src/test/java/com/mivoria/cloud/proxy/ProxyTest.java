/*
 * Integration test of the proxy server, driven through MockMvc and raw sockets, with the proxy
 * client started once for the whole class. Before each test the config is posted, so both clients
 * and ports 14901 and 14902 are mapped. Tests that need the tunnel first poll the client's portal
 * until its status reports connected. http sends a bare HTTP/1.1 request and reads until the far
 * side closes; portal adds the token and a matching Host header.
 */
package com.mivoria.cloud.proxy;

import static org.hamcrest.Matchers.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Scanner;

import org.dordevel.lanproxy.client.ProxyClientContainer;
import org.dordevel.lanproxy.client.portal.ClientStats;
import org.junit.jupiter.api.*;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The server, and the client started by its main; port 14901 leads through the tunnel to the
 * client's portal, 14902 to a client that never connects.
 */
@SpringBootTest
@AutoConfigureMockMvc
public class ProxyTest {

    /**
     * Both mappings point at the same portal address, so only the client's connection decides
     * whether a port reaches it.
     */
    private static final String CONFIG = "[{\"name\":\"test\",\"clientKey\":\"test-client-key\",\"proxyMappings\":"
            + "[{\"inetPort\":14901,\"lan\":\"127.0.0.1:18081\"}]},{\"name\":\"away\",\"clientKey\":\"away-key\","
            + "\"proxyMappings\":[{\"inetPort\":14902,\"lan\":\"127.0.0.1:18081\"}]}]";

    /**
     * Appended as a query string to every portal request.
     */
    private static final String T = "?t=test-portal-token";

    @Autowired
    private MockMvc mvc;

    @BeforeAll
    public static void startClient() {
        ProxyClientContainer.main(new String[0]);
    }

    @BeforeEach
    public void configure() throws Exception {
        // The response is not checked here; updateIsSavedAndShown checks it.
        mvc.perform(post("/config/update").content(CONFIG));
    }

    private static String http(int port, String method, String path, String host) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        socket.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: " + host + "\r\n\r\n").getBytes());
        // The \A delimiter makes next() return all input up to end of stream, so this blocks until
        // the peer closes; on an empty answer next() throws NoSuchElementException.
        String answer = new Scanner(socket.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        socket.close();
        return answer;
    }

    private static String portal(String method, String path) throws Exception {
        // The Host matches the portal's own address, since portalRules shows a foreign Host gets
        // 403.
        return http(18081, method, path + T, "127.0.0.1:18081");
    }

    private static void awaitConnected() throws Exception {
        // Up to 100 polls 100 ms apart, about 10 s. If the client never connects, the loop just
        // ends and the later assertions fail.
        for (int i = 0; i < 100 && !portal("GET", "/api/status").contains("\"connected\":true"); i++) {
            Thread.sleep(100);
        }
        // A fixed 300 ms pause follows even when the first poll already saw the connection.
        Thread.sleep(300);
    }

    @Test
    public void updateIsSavedAndShown() throws Exception {
        // Both route prefixes must give the same answers.
        for (String route : new String[] { "/config", "/api/config" }) {
            mvc.perform(post(route + "/update").content(CONFIG)).andExpect(jsonPath("$.code").value(20000))
                    .andExpect(jsonPath("$.message").value("success"));
            mvc.perform(get(route + "/detail")).andExpect(jsonPath("$.data[1].proxyMappings[0].inetPort").value(14902));
            // A single object instead of an array must be rejected with code 40000.
            mvc.perform(post(route + "/update").content("{\"clientKey\":\"x\"}"))
                    .andExpect(jsonPath("$.code").value(40000)).andExpect(jsonPath("$.message").value("Error json config"));
        }
        // The file must equal CONFIG byte for byte, so the rejected updates did not overwrite it.
        assertEquals(CONFIG, new String(Files.readAllBytes(new File(System.getProperty("app.home"), "conf/config.json").toPath()), "UTF-8"));
    }

    @Test
    public void relaysAndCounts() throws Exception {
        awaitConnected();
        // The request enters at 14901, crosses the tunnel and reaches the portal, whose session
        // list names the mapped target.
        assertTrue(http(14901, "GET", "/api/sessions" + T, "127.0.0.1:18081").contains("\"target\":\"127.0.0.1:18081\""));
        assertTrue(ClientStats.getInstance().getTotalBytesFromServer() > 0);
        assertTrue(ClientStats.getInstance().getTotalBytesToServer() > 0);
        // The filter yields an array, hence contains. The reset leaves wroteBytes at 0 for the get
        // that follows.
        mvc.perform(get("/metrics/getandreset"))
                .andExpect(jsonPath("$.data[?(@.port == 14901)].wroteBytes").value(contains(greaterThan(0))));
        mvc.perform(get("/metrics/get")).andExpect(jsonPath("$.data[?(@.port == 14901)].wroteBytes").value(contains(0)));
    }

    /** A client with an unknown key, and a user of a client that is not connected, are closed. */
    @Test
    public void strangersAreClosed() throws Exception {
        Socket client = new Socket("127.0.0.1", 14900);
        client.getOutputStream().write(new byte[] { 0, 0, 0, 9, 1, 7, 'b', 'a', 'd', '-', 'k', 'e', 'y' });
        // A read of -1 means the server closed the connection instead of answering.
        assertEquals(-1, client.getInputStream().read());
        // Port 14902 belongs to the client that is not connected, so the user's socket is closed.
        assertEquals(-1, new Socket("127.0.0.1", 14902).getInputStream().read());
    }

    @Test
    public void portalRules() throws Exception {
        // A wrong token gives 401; a foreign Host gives 403 even with the right token; the IPv6
        // loopback Host is accepted.
        assertTrue(http(18081, "GET", "/?t=wrong-token", "127.0.0.1:18081").startsWith("HTTP/1.1 401"));
        assertTrue(http(18081, "GET", "/" + T, "attacker.example:18081").startsWith("HTTP/1.1 403"));
        assertTrue(http(18081, "GET", "/" + T, "[::1]:18081").contains("<title>Proxy client</title>"));
        assertTrue(portal("GET", "/nothing").startsWith("HTTP/1.1 404"));
        assertEquals("test-portal-token", new String(Files.readAllBytes(
                new File(System.getProperty("app.home"), "logs/portal-token.txt").toPath()), "UTF-8"));
    }

    @Test
    public void testAndReconnect() throws Exception {
        awaitConnected();
        // The key is masked, keeping the first and last four characters: test-client-key shows as
        // test****-key.
        assertTrue(portal("GET", "/api/status").contains("\"clientKey\":\"test****-key\""));
        assertTrue(portal("POST", "/api/test").contains("\"ok\":true"));
        long reconnects = ClientStats.getInstance().getReconnectCount();
        assertTrue(portal("POST", "/api/reconnect").endsWith("true"));
        awaitConnected();
        // A reconnect through the portal must raise the client's reconnect counter.
        assertTrue(ClientStats.getInstance().getReconnectCount() > reconnects);
    }
}
