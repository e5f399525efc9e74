/*
 * Serves the same configuration operations under /api/config: detail returns the clients held by
 * the ProxyConfig singleton, and update checks that the JSON body parses as a client list before
 * passing the raw string on to be applied. Because both controllers use that one singleton, a
 * change made through either prefix is seen by the other.
 */
package com.mivoria.cloud.proxy.controller.api;

import com.google.gson.reflect.TypeToken;
import com.mivoria.cloud.proxy.config.web.ResponseInfo;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dordevel.lanproxy.common.JsonUtil;
import org.dordevel.lanproxy.server.config.ProxyConfig;
import org.dordevel.lanproxy.server.config.ProxyConfig.Client;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 配置管理
 */
@Controller
@RequestMapping("/api/config")
public class ApiConfigController {

    @RequestMapping("detail")
    @ResponseBody
    public ResponseInfo detail(HttpServletRequest request) {
        return ResponseInfo.build(ProxyConfig.getInstance().getClients());
    }

    @RequestMapping("update")
    @ResponseBody
    public ResponseInfo update(HttpServletRequest request, @RequestBody String config) {

        // A null parse result stops the request with code 40000 so nothing reaches ProxyConfig.
        List<Client> clients = JsonUtil.json2object(config, new TypeToken<List<Client>>() {});
        if (clients == null) {
            return ResponseInfo.build(40000,"Error json config");
        }

        try {
            ProxyConfig.getInstance().update(config);
        } catch (Exception ex) {
            // Unlike the admin update, the stack trace is printed before the message is returned
            // with code 40000.
            ex.printStackTrace();
            return ResponseInfo.build(40000, ex.getMessage());
        }
        return ResponseInfo.build(20000, "success");
    }
}
