/*
 * Spring Boot binds settings under the api.gateway prefix onto these fields; any field left unset
 * keeps its default.
 */
package com.zennerix.gateway.properties;

import com.google.common.collect.Lists;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "api.gateway")
@Data
public class GatewayProperties {

    private String allowedOrigins = "*";

    private String allowOrigins = "*";

    private List<String> ignoreAccessLogUrls = Lists.newArrayList();

}
