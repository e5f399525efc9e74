/*
 * Exposes the metrics held by MetricsCollector's static methods to admin callers, either as a
 * plain read or as a read combined with a reset, each wrapped in a ResponseInfo.
 */
package com.mivoria.cloud.proxy.controller.admin;

import com.mivoria.cloud.proxy.config.web.ResponseInfo;

import org.dordevel.lanproxy.server.metrics.MetricsCollector;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 统计管理
 */
@Controller
@RequestMapping("/metrics")
public class AdminMetricsController {

    @RequestMapping("get")
    @ResponseBody
    public ResponseInfo get() {
        return ResponseInfo.build(MetricsCollector.getAllMetrics());
    }

    @RequestMapping("getandreset")
    @ResponseBody
    public ResponseInfo getandreset() {

        // Reading and resetting go through one collector call rather than a separate get followed
        // by a reset.
        return ResponseInfo.build(MetricsCollector.getAndResetAllMetrics());
    }
}
