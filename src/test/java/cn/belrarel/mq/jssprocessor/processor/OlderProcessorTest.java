/*
 * Drives the processor package's SSDeviceProcessorImpl with JSON messages and checks what lands in
 * the database, Redis and a hook record. Each test gets a fresh processor from build. The
 * processor is an anonymous subclass: its gateway switch reads the sendToGateway field, and its
 * user-event hook only appends the uid to eventUsers. Messages are written with single quotes and
 * go through receive.
 */
package cn.belrarel.mq.jssprocessor.processor;

import cn.belrarel.mq.jssprocessor.DateUtils;
import cn.belrarel.mq.jssprocessor.SSDeviceService;
import cn.belrarel.mq.jssprocessor.db2.entity.DeviceTcpClient;
import cn.belrarel.mq.jssprocessor.db2.entity.UserDevice;
import cn.belrarel.mq.jssprocessor.db2.service.DeviceTcpClientService;
import cn.belrarel.mq.jssprocessor.redis.DeviceRepository;
import cn.belrarel.mq.jssprocessor.testapp.Capture;
import cn.belrarel.mq.jssprocessor.testapp.DeviceTestBase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaTransactionManager;

import static org.junit.jupiter.api.Assertions.*;

class OlderProcessorTest extends DeviceTestBase {
    @Autowired
    private DeviceTcpClientService deviceTcpClientService;
    @Autowired
    private JpaTransactionManager transactionManager;
    @Autowired
    private SSDeviceService ssDeviceService;
    @Autowired
    private DeviceRepository deviceRepository;

    /**
     * JUnit makes a new test instance for each test method, so this list and sendToGateway start
     * empty and false in every test.
     */
    private final List<Integer> eventUsers = new ArrayList<>();
    private boolean sendToGateway;
    private SSDeviceProcessorImpl older;

    @BeforeEach
    void build() {
        older = new SSDeviceProcessorImpl(deviceTcpClientService, transactionManager, ssDeviceService, userDevices,
                deviceRepository) {
            @Override
            public Boolean isSendToGatewayClient() {
                return sendToGateway;
            }

            @Override
            protected void userEventProcess(int eventType, UserDevice userDevice, Map<String, Object> extraMap,
                                            Map<String, Object> eventInfo) {
                eventUsers.add(userDevice.getUid());
            }
        };
    }

    private void receive(String json) {
        // Every single quote becomes a double quote, so test text can't hold a literal apostrophe;
        // event_info '{}' arrives as the JSON string "{}".
        older.receiveMessage(json.replace('\'', '"'));
    }

    private DeviceTcpClient tcpClient() {
        // Takes the first row; on an empty table iterator().next() throws NoSuchElementException.
        return tcpClients.findAll().iterator().next();
    }

    @Test
    void loginAndLogoutKeepTheTcpClientRow() {
        receive("{'type':'login','did':'D1','client_id':'c1','reg_addr':'10.1.1.1:8300'}");
        assertEquals("c1", redisValue("TCP"));
        DeviceTcpClient row = tcpClient();
        assertEquals(List.of("D1", "c1", "10.1.1.1:8300"), List.of(row.getDid(), row.getTcpClientId(), row.getServerBind()));
        assertEquals(row.getUpdateTime(), row.getPrevLoginTime());

        receive("{'type':'login','did':'D1','client_id':'c2','reg_addr':'10.1.1.2:8300'}");
        // A second login for D1 with a new client id updates the existing row instead of adding
        // one.
        assertEquals(1, tcpClients.count());
        assertEquals("10.1.1.2:8300", tcpClient().getServerBind());
        // Logging out c1, which is no longer the current client, leaves c2 in place; only the
        // matching logout blanks the id, and the row is kept.
        receive("{'type':'logout','did':'D1','client_id':'c1'}");
        assertEquals("c2", tcpClient().getTcpClientId());
        receive("{'type':'logout','did':'D1','client_id':'c2'}");
        assertEquals("", tcpClient().getTcpClientId());
    }

    @Test
    void infoAndCtrlInfoUpdateTheDeviceAndCallTheGatewayWhenAsked() throws Exception {
        try (Capture.Http http = new Capture.Http()) {
            receive("{'type':'ctrl_info','did':'D1','info':{'t':7}}");
            assertEquals(7, device().getT());
            assertNull(http.next(700));

            sendToGateway = true;
            receive("{'type':'info','did':'D1','info':{'t':8}}");
            assertEquals(8, device().getT());
            // Capture.Http records "URI BODY", so splitting on the first space gives the path and
            // the raw form body.
            String[] request = http.next(5000).split(" ", 2);
            assertEquals("/callback.php/wk_gateway/index", request[0]);
            String data = Base64.getEncoder().encodeToString("{\"t\":8}".getBytes(StandardCharsets.UTF_8));
            // Each '=' in the Base64 text is expected as %3D, as in form encoding; the seven bytes
            // of {"t":8} give two padding characters.
            assertEquals("did=D1&data=" + data.replace("=", "%3D"), request[1]);
        }
    }

    @Test
    void upgradeAndEventDoTheirJobs() {
        receive("{'type':'upgrade','did':'D1','state':3}");
        assertEquals(3, device().getDeviceState());

        bind(21, "");
        bind(22, "{\"x\":1}");
        long now = DateUtils.getCurrentTimeSeconds();
        // One event is stamped 901 seconds before now and one at now; across both, the hook must
        // run exactly twice, first for uid 22 and then for uid 21.
        receive("{'type':'event','did':'D1','create_time':" + (now - 901) + ",'event_type':4,'event_info':'{}'}");
        receive("{'type':'event','did':'D1','create_time':" + now + ",'event_type':4,'event_info':'{}'}");
        assertEquals(List.of(22, 21), eventUsers);
    }
}
