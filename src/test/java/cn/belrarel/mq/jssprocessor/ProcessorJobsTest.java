/*
 * Drives SSDeviceProcessorImpl through the test processor from DeviceTestBase by feeding it JSON
 * messages. Each test checks the effects on the device row, on Redis keys read through redisValue,
 * on the in-memory activity map, on a capture relay and on a capture HTTP server for pushes. One
 * relay on port 18300 is shared by all tests and read with relay.next. Messages are written with
 * single quotes for readability, and receive turns them into double quotes before processing.
 */
package cn.belrarel.mq.jssprocessor;

import cn.belrarel.mq.jssprocessor.pushumeng.PushConfig;
import cn.belrarel.mq.jssprocessor.testapp.Capture;
import cn.belrarel.mq.jssprocessor.testapp.DeviceTestBase;
import cn.belrarel.mq.jssprocessor.testapp.TestDevice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.DigestUtils;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.*;

class ProcessorJobsTest extends DeviceTestBase {
    private static Capture.Relay relay;

    @BeforeAll
    static void startRelay() throws Exception {
        relay = new Capture.Relay(18300);
    }

    @AfterAll
    static void stopRelay() throws Exception {
        relay.close();
    }

    private void receive(String json) {
        // Every single quote is replaced, so a quote inside a value must be written as \' in the
        // JSON text, which then becomes an escaped \".
        processor.receiveMessage(json.replace('\'', '"'));
    }

    private Message message(String body, long deliveryTag) {
        MessageProperties properties = new MessageProperties();
        properties.setDeliveryTag(deliveryTag);
        return new Message(body.getBytes(StandardCharsets.UTF_8), properties);
    }

    @Test
    void intakeProcessesThenAcks() throws Exception {
        Channel channel = mock(Channel.class);
        SSDeviceProcessor spied = spy(processor);
        // Delivery tag 7 must be acked alone (multiple = false) and only after receiveMessage has
        // run. The spy lets the call order be checked while the real processing still stores the
        // client id.
        new ManualAckProcessor(spied).onMessage(message("{\"type\":\"hb\",\"did\":\"D1\",\"client_id\":\"c1\"}", 7), channel);
        InOrder order = inOrder(spied, channel);
        order.verify(spied).receiveMessage(anyString());
        order.verify(channel).basicAck(7, false);
        // Redis keys are a prefix plus the did, so "TCP" reads TCPD1.
        assertEquals("c1", redisValue("TCP"));
    }

    @Test
    void noAckWhenProcessingThrows() throws Exception {
        SSDeviceProcessor failing = mock(SSDeviceProcessor.class);
        // The exception must leave onMessage, and no ack may be sent for any tag.
        doThrow(new IllegalStateException("down")).when(failing).receiveMessage(anyString());
        Channel channel = mock(Channel.class);
        assertThrows(IllegalStateException.class,
                () -> new ManualAckProcessor(failing).onMessage(message("{}", 8), channel));
        verify(channel, never()).basicAck(anyLong(), anyBoolean());
    }

    @Test
    void dropsMessagesWithoutTypeOrDidAndMalformedJson() {
        // The four messages lack a type, lack a did, are truncated, or are JSON null. Each is
        // dropped without an exception and leaves no Redis key or activity entry.
        receive("{'did':'D1','client_id':'c1'}");
        receive("{'type':'hb','client_id':'c1'}");
        receive("{'type':'hb',");
        receive("null");
        assertNull(redisValue("TIME"));
        assertNull(redisValue("TCP"));
        assertTrue(SSDeviceProcessorImpl.getDeviceActiveTime().isEmpty());
    }

    @Test
    void activityIsRecordedAtMostOncePer600Seconds() {
        receive("{'type':'other','did':'D1'}");
        long first = device().getUpdateTime();
        assertTrue(first > 0);
        assertEquals(String.valueOf(first), redisValue("TIME"));

        // Clearing the Redis key and setting the row time to 1 shows that a second message within
        // 600 seconds writes neither. The in-memory map still holds the recent time.
        redis.delete("TIMED1");
        TestDevice device = device();
        device.setUpdateTime(1);
        devices.save(device);
        receive("{'type':'other','did':'D1'}");
        assertNull(redisValue("TIME"));
        assertEquals(1, device().getUpdateTime());

        // Moving the stored time back by 601 seconds makes the gap at least 601, which is over
        // 600, so the next message records activity again.
        SSDeviceProcessorImpl.getDeviceActiveTime().put(DID, first - 601);
        receive("{'type':'other','did':'D1'}");
        assertNotNull(redisValue("TIME"));
        assertTrue(device().getUpdateTime() >= first);
    }

    @Test
    void concurrentUpdatesOfOneDeviceRunOneAfterTheOther() throws Exception {
        // The barrier tries to make both transactions read before either writes. The final value
        // of 2 after two increments holds only if the second read waits for the first commit; two
        // reads of the same value would both store the same result.
        CyclicBarrier bothRead = new CyclicBarrier(2);
        TransactionTemplate transaction = new TransactionTemplate(processor.getPlatformTransactionManager());
        Callable<Object> update = () -> transaction.execute(status -> {
            long read = devices.findByDidEquals(DID).getUpdateTime();
            // In one of the threads the wait is expected to time out after 2 seconds, because the
            // other thread cannot read yet.
            try {
                bothRead.await(2, TimeUnit.SECONDS);
            } catch (Exception waitedForTheOther) {
                // the first one holds the row until it commits
            }
            processor.getSsDeviceService().updateDeviceTime(DID, read + 1);
            return null;
        });
        for (Future<Object> done : Executors.newFixedThreadPool(2).invokeAll(List.of(update, update))) {
            done.get();
        }
        assertEquals(2, device().getUpdateTime());
    }

    @Test
    void loginStoresTheConnectionOnTheDeviceAndInRedis() {
        // client_id, reg_addr, ip, ctrl_pwd, ver and device_type go to the matching device fields.
        // The client id is also stored in Redis.
        receive("{'type':'login','did':'D1','client_id':'c1','reg_addr':'10.1.1.1:8300','ip':'1.2.3.4',"
                + "'ctrl_pwd':'pw','ver':'2.0','device_type':'S02'}");
        TestDevice device = device();
        assertEquals("c1", redisValue("TCP"));
        assertEquals(List.of("c1", "10.1.1.1:8300", "1.2.3.4", "pw", "2.0", "S02"), List.of(device.getTcpClientId(),
                device.getTcpRegAddr(), device.getLastLoginIp(), device.getCtrlPwd(), device.getVer(), device.getDeviceType()));
    }

    @Test
    void logoutClearsOnlyTheMatchingClientId() {
        // Logging out with no stored client id leaves the field null.
        receive("{'type':'logout','did':'D1','client_id':'c1'}");
        assertNull(device().getTcpClientId());

        receive("{'type':'login','did':'D1','client_id':'c1'}");
        receive("{'type':'logout','did':'D1','client_id':'c0'}");
        assertEquals("c1", device().getTcpClientId());
        // The client id is matched without regard to case. A match clears the field to an empty
        // string, not to null.
        receive("{'type':'logout','did':'D1','client_id':'C1'}");
        assertEquals("", device().getTcpClientId());
    }

    @Test
    void heartbeatRefreshesTheClientIdInRedis() {
        receive("{'type':'hb','did':'D1','client_id':'c2'}");
        assertEquals("c2", redisValue("TCP"));
    }

    @Test
    void loginLogoutAndHeartbeatWithoutClientIdChangeNothing() {
        receive("{'type':'login','did':'D1','client_id':'c1'}");
        // A heartbeat without client_id leaves Redis as it was. A login without client_id is
        // ignored entirely, so ver stays null. A logout with an empty client_id clears nothing.
        receive("{'type':'hb','did':'D1'}");
        receive("{'type':'login','did':'D1','ver':'9'}");
        receive("{'type':'logout','did':'D1','client_id':''}");
        assertEquals("c1", redisValue("TCP"));
        assertEquals("c1", device().getTcpClientId());
        assertNull(device().getVer());
    }

    @Test
    void infoUpdatesTheDeviceAndReachesTheRelay() throws Exception {
        receive("{'type':'info','did':'D1','info':{'t':255,'_client_id':'c9'}}");
        assertEquals(255, device().getT());
        // The relay line carries t "110" and the did. Its data field is itself a JSON string whose
        // d holds the info without _client_id and whose group is the did.
        JsonNode sent = new ObjectMapper().readTree(relay.next(5000));
        assertEquals("110", sent.get("t").asText());
        assertEquals("D1", sent.get("did").asText());
        JsonNode data = new ObjectMapper().readTree(sent.get("data").asText());
        assertEquals("{\"t\":255}", data.get("d").toString());
        assertEquals("D1", data.get("group").asText());

        // In source this did reads D\'1, which becomes D\"1 after receive and parses to D"1. The
        // group in the relay data must come back as D"1, so the quote survives when the inner JSON
        // is built.
        receive("{'type':'info','did':'D\\'1','info':{'t':1}}");
        sent = new ObjectMapper().readTree(relay.next(5000));
        assertEquals("D\"1", new ObjectMapper().readTree(sent.get("data").asText()).get("group").asText());
    }

    @Test
    void forwardingFollowsTheSendFlags() throws Exception {
        receive("{'type':'ctrl_info','did':'D1','info':{'t':1}}");
        assertEquals(1, device().getT());
        // With both flags at their defaults, ctrl_info updates the device but sends nothing within
        // 700 ms.
        assertNull(relay.next(700));
        config.setSendCtrlInfo(1);
        receive("{'type':'ctrl_info','did':'D1','info':{'t':2}}");
        // The inner data is a JSON string, so its quotes appear escaped in the raw relay line.
        assertTrue(relay.next(5000).contains("\\\"t\\\":2"));

        config.setSendInfo(1);
        // With sendInfo set to 1, info is no longer forwarded but still updates the device.
        receive("{'type':'info','did':'D1','info':{'t':3}}");
        assertNull(relay.next(700));
        assertEquals(3, device().getT());
    }

    @Test
    void upgradeStoresTheState() {
        receive("{'type':'upgrade','did':'D1','state':2}");
        assertEquals(2, device().getDeviceState());
        receive("{'type':'upgrade','did':'D1'}");
        // An upgrade without a state stores 999.
        assertEquals(999, device().getDeviceState());
    }

    /**
     * eventInfo sits inside quotes as a string value, so its own quotes must be written as \' in
     * Java to become \" after receive.
     */
    private String event(long createTime, int eventType, String eventInfo) {
        return "{'type':'event','did':'D1','create_time':" + createTime + ",'event_type':" + eventType
                + ",'event_info':'" + eventInfo + "'}";
    }

    @Test
    void eventReachesTheHookForEachBoundUser() {
        // The first binding carries extra JSON {"a":1}; the second's extra is not JSON and reaches
        // the hook as an empty map.
        bind(11, "{\"a\":1}");
        bind(12, "not json");
        receive(event(DateUtils.getCurrentTimeSeconds(), 4, "{\\'t\\':350}"));
        // Each entry is type:uid:extra:info. The newest binding (uid 12) comes first, and the
        // event_info string arrives parsed as {t=350}.
        assertEquals(List.of("4:12:{}:{t=350}", "4:11:{a=1}:{t=350}"), processor.userEvents);
    }

    @Test
    void eventsTooOldWithoutTypeOrWithBadInfoAreDropped() {
        bind(11, null);
        long now = DateUtils.getCurrentTimeSeconds();
        // Events more than 900 seconds old are dropped, as are events with type 0 and events whose
        // info is malformed or empty. The case at now - 899 shows the limit lies between 899 and
        // 901 seconds.
        receive(event(now - 901, 4, "{}"));
        receive(event(now, 0, "{}"));
        receive(event(now, 4, "{bad"));
        receive(event(now, 4, ""));
        assertEquals(List.of(), processor.userEvents);
        receive(event(now - 899, 4, "{}"));
        assertEquals(1, processor.userEvents.size());
    }

    @Test
    void eventGoesToTheFiveNewestBindings() {
        for (int uid = 1; uid <= 7; uid++) {
            bind(uid, "");
        }
        receive(event(DateUtils.getCurrentTimeSeconds(), 1, "{}"));
        // Of seven bindings, only the five newest, uids 7 down to 3, are notified, newest first.
        assertEquals(List.of("1:7:{}:{}", "1:6:{}:{}", "1:5:{}:{}", "1:4:{}:{}", "1:3:{}:{}"), processor.userEvents);
    }

    @Test
    void pushSendsASignedRequestForEachApp() throws Exception {
        PushConfig android = new PushConfig();
        android.setAppKey("ak");
        android.setAppSecret("as");
        android.setAliasType("uid");
        android.setDeviceType("android");
        PushConfig ios = new PushConfig();
        ios.setAppKey("ik");
        ios.setAppSecret("is");
        ios.setAliasType("uid");
        ios.setDeviceType("ios");
        ios.setProductionMode(true);
        // The push configs are static, so the finally block resets them to keep other tests from
        // pushing.
        UMengPusher.setPushConfigs(List.of(android, ios));
        try (Capture.Http http = new Capture.Http()) {
            // One request is expected per app, in list order: Android first, then iOS.
            processor.push(42, "Tank的通知", "温度过高");
            JsonNode first = checkSigned(http.next(5000), "as");
            JsonNode second = checkSigned(http.next(5000), "is");
            assertEquals("ak", first.get("appkey").asText());
            assertEquals("customizedcast", first.get("type").asText());
            assertEquals("42", first.get("alias").asText());
            assertEquals("uid", first.get("alias_type").asText());
            // The Android config never set productionMode, so it is sent as "false".
            assertEquals("false", first.get("production_mode").asText());
            assertEquals("{\"display_type\":\"notification\",\"body\":{\"ticker\":\"Tank的通知\",\"title\":\"Tank的通知\","
                    + "\"text\":\"温度过高\",\"after_open\":\"go_app\"}}", first.get("payload").toString());
            assertEquals("true", second.get("production_mode").asText());
            assertEquals("{\"aps\":{\"alert\":{\"title\":\"Tank的通知\",\"body\":\"温度过高\"}}}", second.get("payload").toString());
        } finally {
            UMengPusher.setPushConfigs(List.of());
        }
    }

    private JsonNode checkSigned(String request, String secret) throws Exception {
        String[] uriAndBody = request.split(" ", 2);
        // The signature is recomputed over the captured body with the app's secret and the fixed
        // send URL, not the captured path, just as UMengPusher builds it.
        String sign = DigestUtils.md5DigestAsHex(("POST" + "http://msg.umeng.com/api/send" + uriAndBody[1] + secret)
                .getBytes(StandardCharsets.UTF_8));
        assertEquals("/api/send?sign=" + sign, uriAndBody[0]);
        return new ObjectMapper().readTree(uriAndBody[1]);
    }
}
