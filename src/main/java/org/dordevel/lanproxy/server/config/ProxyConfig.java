/*
 * Holds the server's clients and their port mappings as one shared instance, read from the JSON
 * file when the class loads and replaced as a whole by update. A missing file leaves an empty
 * list; a failed read throws while the class initializes. update parses the JSON first, so if the
 * parse throws, the file, the list and the listeners are all left alone. After a good parse it
 * writes the file, swaps the list reference and then calls each registered listener in the order
 * they were added.
 */
package org.dordevel.lanproxy.server.config;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dordevel.lanproxy.common.JsonUtil;

/**
 * The clients and their port mappings, kept in conf/config.json under app.home (default: the
 * working directory). An update is saved first, then handed on to the listeners.
 */
public class ProxyConfig {

    /**
     * Captures the generic type List<Client> so the parse can build Client objects at run time.
     */
    private static final TypeToken<List<Client>> CLIENTS = new TypeToken<List<Client>>() {
    };

    private static final ProxyConfig INSTANCE = new ProxyConfig();

    /**
     * Volatile so a list swapped in by update on one thread is seen by readers on other threads
     * without locking.
     */
    private volatile List<Client> clients = new ArrayList<Client>();

    /**
     * Copy-on-write, so a listener can be added while update is looping over the listeners.
     */
    private final List<ConfigChangedListener> listeners = new CopyOnWriteArrayList<ConfigChangedListener>();

    private ProxyConfig() {
        File file = configFile();
        if (file.exists()) {
            try {
                clients = JsonUtil.json2object(new String(Files.readAllBytes(file.toPath()), "UTF-8"), CLIENTS);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    public static ProxyConfig getInstance() {
        return INSTANCE;
    }

    public List<Client> getClients() {
        return clients;
    }

    public void update(String json) throws Exception {
        List<Client> list = JsonUtil.json2object(json, CLIENTS);
        File file = configFile();
        // Creates the conf directory on the first save; its result is ignored, and a real failure
        // shows up in the write that follows.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        // Set only after the write succeeded, so if the write throws, memory still matches the old
        // file.
        clients = list;
        for (ConfigChangedListener listener : listeners) {
            listener.onChanged();
        }
    }

    public void addConfigChangedListener(ConfigChangedListener listener) {
        listeners.add(listener);
    }

    private static File configFile() {
        // With app.home=/opt/proxy this is /opt/proxy/conf/config.json; without it,
        // conf/config.json under the working directory.
        return new File(System.getProperty("app.home", "."), "conf/config.json");
    }

    public interface ConfigChangedListener {

        void onChanged();
    }

    public static class Client {

        private String name;

        private String clientKey;

        /**
         * A Client made by its constructor starts with an empty list rather than null.
         */
        private List<ClientProxyMapping> proxyMappings = new ArrayList<ClientProxyMapping>();

        public String getClientKey() {
            return clientKey;
        }

        public List<ClientProxyMapping> getProxyMappings() {
            return proxyMappings;
        }
    }

    public static class ClientProxyMapping {

        private int inetPort;

        /** The target on the client's side, "host:port". */
        private String lan;

        public int getInetPort() {
            return inetPort;
        }

        public String getLan() {
            return lan;
        }
    }
}
