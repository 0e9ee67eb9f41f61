package com.zennerix.gateway;

import com.zennerix.gateway.properties.GatewayProperties;
import com.zennerix.gateway.properties.SecurityProperties;
import com.zennerix.gateway.zuul.filter.impl.AuthenticationPreFilter;
import com.zennerix.gateway.zuul.filter.impl.ErrorLogFilter;
import com.zennerix.gateway.zuul.filter.impl.LimitPathPreFilter;
import com.zennerix.gateway.zuul.filter.impl.SignaturePreFilter;
import com.zennerix.gateway.zuul.filter.impl.ValidateTimestampPreFilter;

import java.util.Arrays;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;
import org.springframework.context.annotation.Bean;
import org.springframework.util.StringUtils;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CorsFilter;

/**
 * Starts the gateway and creates its filters.
 */
@SpringBootApplication
@EnableZuulProxy
@EnableConfigurationProperties({GatewayProperties.class, SecurityProperties.class})
public class GatewayApplication {

    public static void main(String[] args) {
        SpringApplication.run(GatewayApplication.class, args);
    }

    @Bean
    public LimitPathPreFilter limitPathPreFilter(SecurityProperties securityProperties, GatewayProperties gatewayProperties) {
        return new LimitPathPreFilter(securityProperties, gatewayProperties);
    }

    @Bean
    public ValidateTimestampPreFilter validateTimestampPreFilter(SecurityProperties securityProperties) {
        return new ValidateTimestampPreFilter(securityProperties);
    }

    @Bean
    public SignaturePreFilter signaturePreFilter(SecurityProperties securityProperties) {
        return new SignaturePreFilter(securityProperties);
    }

    @Bean
    public AuthenticationPreFilter authenticationPreFilter(SecurityProperties securityProperties) {
        return new AuthenticationPreFilter(securityProperties);
    }

    @Bean
    public ErrorLogFilter errorLogFilter() {
        return new ErrorLogFilter();
    }

    @Bean
    public CorsFilter corsFilter(GatewayProperties gatewayProperties) {
        CorsConfiguration config = new CorsConfiguration();
        config.setAllowedOrigins(Arrays.asList(StringUtils.tokenizeToStringArray(gatewayProperties.getAllowedOrigins(), ",")));
        config.addAllowedMethod(CorsConfiguration.ALL);
        config.addAllowedHeader(CorsConfiguration.ALL);
        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        source.registerCorsConfiguration("/**", config);
        return new CorsFilter(source);
    }
}
