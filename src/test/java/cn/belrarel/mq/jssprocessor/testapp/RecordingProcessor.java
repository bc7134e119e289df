/*
 * Subclass of the root package's SSDeviceProcessorImpl, built with the same six collaborators and
 * used as the processor bean. It replaces the user-event handling with one appended line per call
 * in userEvents, which DeviceTestBase clears before each test.
 */
package cn.belrarel.mq.jssprocessor.testapp;

import cn.belrarel.mq.jssprocessor.SSDeviceProcessorImpl;
import cn.belrarel.mq.jssprocessor.SSDeviceService;
import cn.belrarel.mq.jssprocessor.configuration.MqSunsunProcessorConfig;
import cn.belrarel.mq.jssprocessor.db2.entity.UserDevice;
import cn.belrarel.mq.jssprocessor.db2.repo.UserDeviceRepository;
import cn.belrarel.mq.jssprocessor.netty.TcpPoolClient;
import cn.belrarel.mq.jssprocessor.redis.DeviceRepository;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.transaction.PlatformTransactionManager;

/** The processor as a device service fills it: its event hook records each user it is called for. */
public class RecordingProcessor extends SSDeviceProcessorImpl {
    /**
     * A concurrent list, so entries added on whatever thread runs the hook can be read by the test
     * without locking.
     */
    public final List<String> userEvents = new CopyOnWriteArrayList<>();

    public RecordingProcessor(MqSunsunProcessorConfig config, TcpPoolClient tcpPoolClient,
                              PlatformTransactionManager transactionManager, SSDeviceService ssDeviceService,
                              UserDeviceRepository userDeviceRepository, DeviceRepository deviceRepository) {
        super(config, tcpPoolClient, transactionManager, ssDeviceService, userDeviceRepository, deviceRepository);
    }

    @Override
    protected void userEventProcess(int eventType, UserDevice userDevice, Map<String, Object> extraMap,
                                    Map<String, Object> eventInfo) {
        // Entries take the form eventType:uid:extraMap:eventInfo, with each map in its toString
        // form, so tests compare whole strings.
        userEvents.add(eventType + ":" + userDevice.getUid() + ":" + extraMap + ":" + eventInfo);
    }
}
