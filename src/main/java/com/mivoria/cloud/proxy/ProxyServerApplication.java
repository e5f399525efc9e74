package com.mivoria.cloud.proxy;

import org.dordevel.lanproxy.server.ProxyServerContainer;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The admin API, whose controllers lie below this package, and the proxy server beside it.
 */
@SpringBootApplication
public class ProxyServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(ProxyServerApplication.class, args);
    }

    /** A bean, so the proxy server stops with the context. */
    @Bean(initMethod = "start", destroyMethod = "stop")
    public ProxyServerContainer proxyServerContainer() {
        return new ProxyServerContainer();
    }
}
