package com.zennerix.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.sun.net.httpserver.HttpServer;
import com.zennerix.gateway.constant.GatewayConstant;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.DigestUtils;
import stub.EchoBackend;

/**
 * Runs the whole gateway against the stub back-end, with the sample apps of application.yml.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "api.gateway.allowed-origins=http://a.test, http://b.test",
        "api.gateway.ignore-access-log-urls=/health/**",
        "api.gateway.security.limit-path=/internal/**",
        "api.gateway.security.skip-sign-urls=/api/open/**",
        "api.gateway.security.skip-sign-src-app=partner",
        "api.gateway.security.check-token-urls=/api/*/user/**",
        "api.gateway.security.skip-check-token-urls=/api/v1/security/login",
        "api.gateway.security.app-token-secret.shop=shop-token-secret",
        "api.gateway.security.app-sign.shop-ios.src-app=shop",
        "api.gateway.security.app-sign.shop-ios.platform=ios",
        "api.gateway.security.app-sign.shop-ios.secret=shop-ios-secret"})
class GatewayApplicationTests {

    private static final String EGG = "platform=android&srcApp=egg";

    private static HttpServer backend;

    @Autowired
    private TestRestTemplate rest;

    private final Logger filterLogger = (Logger) LoggerFactory.getLogger("com.zennerix.gateway.zuul.filter.impl");

    private final ListAppender<ILoggingEvent> logs = new ListAppender<>();

    @DynamicPropertySource
    static void backendUrl(DynamicPropertyRegistry registry) throws IOException {
        backend = EchoBackend.start(0);
        registry.add("backend.url", () -> "http://localhost:" + backend.getAddress().getPort());
    }

    @BeforeEach
    void captureLogs() {
        logs.start();
        filterLogger.addAppender(logs);
    }

    @AfterEach
    void releaseLogs() {
        filterLogger.detachAppender(logs);
    }

    @Test
    void signedGetAndPostReachBackend() {
        ResponseEntity<String> get = call(HttpMethod.GET, "/api/v1/hello?" + signed("a=1&" + EGG, "egg-android-secret"), null, null);
        assertThat(get.getStatusCodeValue()).isEqualTo(200);
        assertThat(get.getBody()).startsWith("GET /api/v1/hello?a=1&platform=android&srcApp=egg&sign=");

        String json = "{\"name\":\"蛋壳\",\"n\":1}";
        String sign = md5(json + "egg-android-secret");
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.CONTENT_TYPE, "application/json");
        ResponseEntity<String> post = call(HttpMethod.POST, "/api/v1/hello?" + EGG + "&sign=" + sign, headers, json);
        assertThat(post.getStatusCodeValue()).isEqualTo(200);
        assertThat(post.getBody()).startsWith("POST /api/v1/hello").endsWith("\n\n" + json);
    }

    @Test
    void accessLogAndLimitPath() {
        call(HttpMethod.GET, "/api/v1/hello?" + signed("a=1&" + EGG, "egg-android-secret"), null, null);
        assertThat(accessLines()).hasSize(1).allMatch(line -> line.startsWith("[GET]") && line.contains("[/api/v1/hello][") && line.contains("a=1"));

        logs.list.clear();
        call(HttpMethod.OPTIONS, "/api/v1/hello", null, null);
        call(HttpMethod.GET, "/health/ping", null, null);
        assertThat(accessLines()).isEmpty();

        ResponseEntity<String> limited = call(HttpMethod.GET, "/internal/admin", null, null);
        assertThat(limited.getStatusCodeValue()).isEqualTo(401);
        assertThat(accessLines()).hasSize(1);
    }

    @Test
    void clientTimestamp() {
        long now = System.currentTimeMillis();
        assertThat(call(HttpMethod.GET, "/api/v1/hello?" + signed("a=1&cliTime=" + (now - 60000) + "&" + EGG, "egg-android-secret"), null, null)
                .getBody()).contains("请求时间不在合法范围");
        assertThat(call(HttpMethod.GET, "/api/v1/hello?" + signed("a=1&cliTime=" + now + "&" + EGG, "egg-android-secret"), null, null)
                .getStatusCodeValue()).isEqualTo(200);
        assertThat(call(HttpMethod.GET, "/api/v1/hello?" + signed("a=1&cliTime=soon&" + EGG, "egg-android-secret"), null, null)
                .getStatusCodeValue()).isEqualTo(200);
        assertThat(logs.list).anyMatch(event -> event.getFormattedMessage().startsWith("请求中的cliTime不是一个有效的时间格式"));
    }

    @Test
    void signatureRules() {
        ResponseEntity<String> wrong = call(HttpMethod.GET, "/api/v1/hello?a=1&" + EGG + "&sign=" + md5("a=2" + EGG.replace("&", "") + "egg-android-secret"), null, null);
        assertThat(wrong.getStatusCodeValue()).isEqualTo(400);
        assertThat(wrong.getBody()).contains("签名校验失败");
        assertThat(logs.list).anyMatch(event -> event.getLoggerName().endsWith("ErrorLogFilter")
                && event.getFormattedMessage().startsWith("请求不合法,uri:[/api/v1/hello]"));

        assertThat(call(HttpMethod.GET, "/api/v1/hello?" + signed("srcApp=egg", "egg-android-secret"), null, null).getBody())
                .contains("请求中不包含应用来源信息和平台参数");
        assertThat(call(HttpMethod.GET, "/api/v1/hello?" + signed("platform=ios&srcApp=egg", "egg-android-secret"), null, null).getBody())
                .contains("请求来源的应用未配置对应的签名密钥");
        assertThat(call(HttpMethod.GET, "/api/v1/hello?" + signed("nestedPlatform=h5&" + EGG, "egg-android-secret"), null, null).getBody())
                .contains("签名校验失败");

        assertThat(call(HttpMethod.GET, "/api/v1/hello?" + signed("nestedPlatform=h5&" + EGG, "egg-h5-secret"), null, null).getStatusCodeValue()).isEqualTo(200);
        assertThat(call(HttpMethod.GET, "/api/v2.1/open/ping", null, null).getStatusCodeValue()).isEqualTo(200);
        assertThat(call(HttpMethod.GET, "/api/v1/hello?srcApp=partner", null, null).getStatusCodeValue()).isEqualTo(200);
    }

    @Test
    void accessTokenRules() {
        String profile = "/api/v1/security/profile?" + signed(EGG + "&userId=42", "egg-android-secret");
        assertThat(call(HttpMethod.GET, profile, null, null).getBody()).contains("AccessToken不存在");
        assertThat(call(HttpMethod.GET, "/api/v1/user/info?" + signed(EGG, "egg-android-secret"), null, null).getStatusCodeValue()).isEqualTo(401);
        assertThat(call(HttpMethod.GET, "/api/v1/security/login?" + signed(EGG, "egg-android-secret"), null, null).getStatusCodeValue()).isEqualTo(200);

        assertThat(call(HttpMethod.GET, profile, token("egg-token-secret", "42", -60), null).getBody()).contains("AccessToken已过期");
        assertThat(call(HttpMethod.GET, profile, token("shop-token-secret", "42", 3600), null).getBody()).contains("AccessToken已过期");
        assertThat(call(HttpMethod.GET, "/api/v1/security/profile?srcApp=partner", token("egg-token-secret", "42", 3600), null).getBody())
                .contains("请求来源的应用未配置对应的认证密钥");
        ResponseEntity<String> mismatch = call(HttpMethod.GET, "/api/v1/security/profile?" + signed(EGG + "&userId=7", "egg-android-secret"),
                token("egg-token-secret", "42", 3600), null);
        assertThat(mismatch.getStatusCodeValue()).isEqualTo(403);
        assertThat(call(HttpMethod.GET, profile, token("egg-token-secret", "42", 3600), null).getStatusCodeValue()).isEqualTo(200);
    }

    @Test
    void eggTokenNearExpiryCarriesRenewHeaders() {
        String profile = "/api/v1/security/profile?" + signed(EGG, "egg-android-secret");
        assertThat(call(HttpMethod.GET, profile, token("egg-token-secret", "42", 60), null).getBody().toLowerCase())
                .contains("\neggrenew: renew\n", "\nuserid: 42\n");
        assertThat(call(HttpMethod.GET, profile, token("egg-token-secret", "42", 3600), null).getBody().toLowerCase())
                .startsWith("get ").doesNotContain("eggrenew", "userid");
        String shop = "/api/v1/security/profile?" + signed("platform=ios&srcApp=shop", "shop-ios-secret");
        assertThat(call(HttpMethod.GET, shop, token("shop-token-secret", "42", 60), null).getBody().toLowerCase())
                .startsWith("get ").doesNotContain("eggrenew", "userid");
    }

    @Test
    void corsPreflightFollowsAllowedOrigins() {
        HttpHeaders preflight = new HttpHeaders();
        preflight.setOrigin("http://b.test");
        preflight.setAccessControlRequestMethod(HttpMethod.POST);
        ResponseEntity<String> allowed = call(HttpMethod.OPTIONS, "/api/v1/hello", preflight, null);
        assertThat(allowed.getHeaders().getAccessControlAllowOrigin()).isEqualTo("http://b.test");

        preflight.setOrigin("http://c.test");
        assertThat(call(HttpMethod.OPTIONS, "/api/v1/hello", preflight, null).getStatusCodeValue()).isEqualTo(403);
    }

    private ResponseEntity<String> call(HttpMethod method, String uri, HttpHeaders headers, String body) {
        return rest.exchange(uri, method, new HttpEntity<>(body, headers), String.class);
    }

    private List<String> accessLines() {
        return logs.list.stream().filter(event -> GatewayConstant.ACCESS.equals(event.getMarker()))
                .map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }

    /**
     * Query of parameters given in sorted order, with the sign a client computes for them.
     */
    private static String signed(String sortedQuery, String secret) {
        return sortedQuery + "&sign=" + md5(sortedQuery.replace("&", "") + secret);
    }

    private static String md5(String text) {
        return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
    }

    private static HttpHeaders token(String secret, String userId, long secondsLeft) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("accessToken", JWT.create().withClaim("userId", userId)
                .withExpiresAt(new Date(System.currentTimeMillis() + secondsLeft * 1000L)).sign(Algorithm.HMAC256(secret)));
        return headers;
    }
}
