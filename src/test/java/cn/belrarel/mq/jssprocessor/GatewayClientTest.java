/*
 * Exercises GatewayClient against a local capture HTTP server. send must post the did and the
 * base64 of the data as form fields, and it must not throw when nothing is listening. main must
 * print two relay envelopes in JSON.
 */
package cn.belrarel.mq.jssprocessor;

import cn.belrarel.mq.jssprocessor.testapp.Capture;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GatewayClientTest {

    @Test
    void sendPostsDidAndBase64Data() throws Exception {
        // Non-ASCII text and "&" in the data check that the base64 and form encoding round-trip
        // without splitting the form.
        String data = "{\"t\":255,\"name\":\"水族箱 & co\"}";
        try (Capture.Http http = new Capture.Http()) {
            GatewayClient.send("S02C0000000418", data);
            // The captured request is read as the path, a space, then the form body, waiting up to
            // 5000 ms.
            String[] request = http.next(5000).split(" ", 2);
            assertEquals("/callback.php/wk_gateway/index", request[0]);
            String[] form = request[1].split("&");
            assertEquals("did=S02C0000000418", form[0]);
            // The data value is URL-decoded before base64-decoding, because base64 characters such
            // as "+", "/" and "=" are percent-encoded in a form body.
            String encoded = URLDecoder.decode(form[1].substring("data=".length()), StandardCharsets.UTF_8);
            assertEquals(data, new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8));
        }
    }

    @Test
    void sendNeverThrowsWhenTheGatewayIsDown() {
        assertDoesNotThrow(() -> GatewayClient.send("S02C0000000418", "{}"));
    }

    @Test
    void mainPrintsTwoRelayEnvelopes() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured with autoflush, and the finally block restores it even if
        // main throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            GatewayClient.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \R matches any line break, so the count of two holds whatever separator println used.
        String[] lines = printed.toString(StandardCharsets.UTF_8).split("\\R");
        assertEquals(2, lines.length);
        for (String line : lines) {
            JsonNode envelope = new ObjectMapper().readTree(line);
            assertEquals("102", envelope.get("t").asText());
            assertEquals("S02C0000000418", envelope.get("group").asText());
            assertTrue(envelope.get("d").has("pwr"));
        }
    }
}
