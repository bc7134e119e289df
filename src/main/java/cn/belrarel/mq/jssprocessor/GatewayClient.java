/*
 * Pushes a device payload to an HTTP gateway as a URL-encoded form post that carries the device id
 * and the Base64 of the payload. send is static and self-contained: each call opens and closes its
 * own HTTP client, so callers need no setup, and failures are logged rather than thrown. The main
 * method just prints two sample JSON envelopes that wrap a device data object under d, next to sn,
 * t and group fields.
 */
package cn.belrarel.mq.jssprocessor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Base64Utils;

public class GatewayClient {
    private final static Logger log = LoggerFactory.getLogger(GatewayClient.class);
    /**
     * Held per instance and exposed only through the getter; the static send does not read it.
     */
    private final String TCP_ADDRESS = "app-device-tcp.gateway-host.example:8300";


    public static void main(String[] args) {
        String data = "{\"update_time\":1586858460,\"t\":255,\"pwr\":18,\"t_set\":250,\"t_cyc\":5,\"cfg\":3,\"dev_lock\":0,\"upd_state\":0,\"_client_id\":\"ac1017550f4300013a8a\"}";
        StringBuilder stringBuilder = new StringBuilder();
        // The data string is inserted as the raw value of d, so the envelope is valid JSON only if
        // data itself is.
        stringBuilder.append("{\"sn\":1,\"t\":\"102\", \"d\":");
        stringBuilder.append(data);
        stringBuilder.append(",\"group\":\"");
        String did = "S02C0000000418";
        stringBuilder.append(did);
        stringBuilder.append("\"}");

        System.out.println(stringBuilder.toString());

        System.out.println("{\"t\":\"102\",\"d\":{\"update_time\":1586858465,\"t\":254,\"pwr\":61,\"t_set\":250,\"t_cyc\":5,\"cfg\":3,\"dev_lock\":0,\"upd_state\":0},\"sn\":13721,\"group\":\"S02C0000000418\"}");
    }



    public static void send(String did, String data){
        // The client and its response are closed whether the call succeeds or fails.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            log.debug("send to " + did + " data" + data);

            // 向网关下发
            HttpPost httpPost = new HttpPost("http://api.gateway-host.example/callback.php/wk_gateway/index");
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("did", did));
            // The payload is sent as the Base64 of its UTF-8 bytes, so "ab" becomes "YWI=", and
            // non-ASCII text passes through form encoding unchanged.
            params.add(new BasicNameValuePair("data", Base64Utils.encodeToString(data.getBytes(StandardCharsets.UTF_8))));
            httpPost.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
            try (CloseableHttpResponse response = client.execute(httpPost)) {
                // Only a non-200 status is reported, by logging the response body; no status
                // reaches the caller.
                if(response.getStatusLine().getStatusCode() != 200){
                    log.error(EntityUtils.toString(response.getEntity(), "utf-8"));
                }
            }

        }catch (Exception e){
            // Any exception, including a connection failure, ends here, so callers cannot tell
            // success from failure.
            log.error("Send To Gateway Failed {} {}, msg-> {}", did, data, e.getLocalizedMessage());
        }
    }

    public String getTCP_ADDRESS() {
        return TCP_ADDRESS;
    }
}
