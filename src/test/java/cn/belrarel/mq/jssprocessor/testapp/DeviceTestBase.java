/*
 * Base for Spring Boot tests on TestApplication. Before each test it clears both processor
 * classes' active-time records, the Redis keys and the three tables, then saves a fresh D1 device
 * and zeroes the send settings. Spring reuses the context between tests, so the shared processor
 * bean's userEvents list is cleared here too. Helpers then read and bind against D1.
 */
package cn.belrarel.mq.jssprocessor.testapp;

import cn.belrarel.mq.jssprocessor.SSDeviceProcessorImpl;
import cn.belrarel.mq.jssprocessor.configuration.MqSunsunProcessorConfig;
import cn.belrarel.mq.jssprocessor.db2.entity.UserDevice;
import cn.belrarel.mq.jssprocessor.db2.repo.DeviceTcpClientRepository;
import cn.belrarel.mq.jssprocessor.db2.repo.UserDeviceRepository;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

/** A clean database and Redis with one device row, D1, before each test. */
@SpringBootTest(classes = TestApplication.class)
public abstract class DeviceTestBase {
    protected static final String DID = "D1";

    @Autowired
    protected RecordingProcessor processor;
    @Autowired
    protected MqSunsunProcessorConfig config;
    @Autowired
    protected TestDeviceRepository devices;
    @Autowired
    protected UserDeviceRepository userDevices;
    @Autowired
    protected DeviceTcpClientRepository tcpClients;
    @Autowired
    protected StringRedisTemplate redis;

    @BeforeEach
    void cleanState() {
        SSDeviceProcessorImpl.getDeviceActiveTime().clear();
        cn.belrarel.mq.jssprocessor.processor.SSDeviceProcessorImpl.getDeviceActiveTime().clear();
        // Keys are a prefix plus the did, here TIMED1 and TCPD1; redisValue builds its key the
        // same way.
        redis.delete(List.of("TIME" + DID, "TCP" + DID));
        tcpClients.deleteAll();
        userDevices.deleteAll();
        devices.deleteAll();
        devices.save(new TestDevice(DID));
        processor.userEvents.clear();
        config.setSendInfo(0);
        config.setSendCtrlInfo(0);
    }

    protected TestDevice device() {
        return devices.findByDid(DID);
    }

    protected String redisValue(String key) {
        return redis.opsForValue().get(key + DID);
    }

    protected UserDevice bind(int uid, String extra) {
        UserDevice userDevice = new UserDevice();
        userDevice.setUid(uid);
        userDevice.setDid(DID);
        userDevice.setExtra(extra);
        // Returns the saved entity; for example, bind(21, "") links uid 21 to D1 with an empty
        // extra string.
        return userDevices.save(userDevice);
    }
}
