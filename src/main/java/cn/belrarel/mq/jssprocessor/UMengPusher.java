/*
 * For each configured app, builds a UMeng customizedcast JSON body and signs it with the MD5 hex
 * of "POST", the send URL, the exact JSON text and the app secret. It then posts the body to the
 * send URL with the signature as a query parameter. sendAllApp walks the current config list in
 * order and calls send once per app. send catches every exception, so one app's failure does not
 * stop the rest. The list is a volatile static replaced whole by setPushConfigs, so a loop already
 * running keeps the list it started with.
 */
package cn.belrarel.mq.jssprocessor;

import cn.belrarel.mq.jssprocessor.pushumeng.PushConfig;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;

/**
 * Sends a customizedcast notification to a user alias through UMeng's push API, once for each
 * app the caller configured at start with setPushConfigs.
 */
public class UMengPusher {
    private final static Logger log = LoggerFactory.getLogger(UMengPusher.class);
    private final static String SEND_URL = "http://msg.umeng.com/api/send";
    private final static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Starts empty, so pushes made before setPushConfigs send nothing.
     */
    private static volatile List<PushConfig> pushConfigs = new ArrayList<>();

    public static void setPushConfigs(List<PushConfig> configs) {
        // The caller's list is kept by reference, not copied.
        pushConfigs = configs;
    }

    /**
     * Never throws: a failure is only logged, and the other apps are still sent to.
     */
    public static void sendAllApp(String alias, String title, String content) {
        for (PushConfig config : pushConfigs) {
            send(config, alias, title, content);
        }
    }

    private static void send(PushConfig config, String alias, String title, String content) {
        try {
            ObjectNode body = objectMapper.createObjectNode();
            body.put("appkey", config.getAppKey());
            body.put("timestamp", String.valueOf(System.currentTimeMillis()));
            body.put("type", "customizedcast");
            body.put("alias", alias);
            body.put("alias_type", config.getAliasType());
            // A null or false productionMode both give the string "false".
            body.put("production_mode", String.valueOf(Boolean.TRUE.equals(config.getProductionMode())));
            ObjectNode payload = body.putObject("payload");
            // Only a device type equal to "ios", in any case, gets the aps alert payload. Every
            // other value, null included, gets the Android-style notification body.
            if ("ios".equalsIgnoreCase(config.getDeviceType())) {
                ObjectNode alert = payload.putObject("aps").putObject("alert");
                alert.put("title", title);
                alert.put("body", content);
            } else {
                payload.put("display_type", "notification");
                ObjectNode notification = payload.putObject("body");
                notification.put("ticker", title);
                notification.put("title", title);
                notification.put("text", content);
                notification.put("after_open", "go_app");
            }
            String json = objectMapper.writeValueAsString(body);
            // The signature covers the same json string that is sent at the next step. Serializing
            // the body a second time could change its text and break the match. For example,
            // secret "as" signs "POST" + URL + body + "as".
            String sign = DigestUtils.md5DigestAsHex(("POST" + SEND_URL + json + config.getAppSecret())
                    .getBytes(StandardCharsets.UTF_8));

            HttpPost httpPost = new HttpPost(SEND_URL + "?sign=" + sign);
            httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
            // A new HTTP client is created for each send and closed together with the response.
            try (CloseableHttpClient client = HttpClients.createDefault();
                 CloseableHttpResponse response = client.execute(httpPost)) {
                String reply = EntityUtils.toString(response.getEntity(), "utf-8");
                // A reply without "ret" reads as an empty string and is logged as a failure. A
                // reply that is not JSON throws and is logged by the catch below.
                if (!"SUCCESS".equals(objectMapper.readTree(reply).path("ret").asText())) {
                    log.error("Push To UMeng Failed {} {}, reply-> {}", config.getAppKey(), alias, reply);
                }
            }
        } catch (Exception e) {
            log.error("Push To UMeng Failed {} {}, msg-> {}", config.getAppKey(), alias, e.getLocalizedMessage());
        }
    }
}
