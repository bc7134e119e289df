/*
 * Supplies the per-user step of the library's event handling. For each user binding passed in, it
 * pushes one notification to that user's uid. The title is localized from the device nickname and
 * the text from the event type, both in the binding's language. The constructor only forwards its
 * collaborators to SSDeviceProcessorImpl.
 */
package cn.belrarel.mq.example;

import cn.belrarel.mq.jssprocessor.LangUtils;
import cn.belrarel.mq.jssprocessor.SSDeviceProcessorImpl;
import cn.belrarel.mq.jssprocessor.SSDeviceService;
import cn.belrarel.mq.jssprocessor.configuration.MqSunsunProcessorConfig;
import cn.belrarel.mq.jssprocessor.db2.entity.UserDevice;
import cn.belrarel.mq.jssprocessor.db2.repo.UserDeviceRepository;
import cn.belrarel.mq.jssprocessor.netty.TcpPoolClient;
import cn.belrarel.mq.jssprocessor.redis.DeviceRepository;

import java.util.Map;

import org.springframework.transaction.PlatformTransactionManager;

/**
 * The caller's part of the event job: each bound user gets a notification of the event.
 */
public class ExampleProcessor extends SSDeviceProcessorImpl {

    public ExampleProcessor(MqSunsunProcessorConfig mqSunsunProcessorConfig, TcpPoolClient tcpPoolClient,
                            PlatformTransactionManager db1PlatformTransactionManager,
                            SSDeviceService ssDeviceService,
                            UserDeviceRepository userDeviceRepository,
                            DeviceRepository deviceRepository) {
        super(mqSunsunProcessorConfig, tcpPoolClient, db1PlatformTransactionManager, ssDeviceService,
                userDeviceRepository, deviceRepository);
    }

    @Override
    protected void userEventProcess(int eventType, UserDevice userDevice, Map<String, Object> extraMap,
                                    Map<String, Object> eventInfo) {
        // The uid becomes the UMeng alias, so uid 42 is sent as alias "42". An unknown language
        // falls back to zh-CN texts, and an event type with no text gives an empty body. The extra
        // and event maps are not used here.
        push(userDevice.getUid(),
                LangUtils.notifyTitle(userDevice.getDeviceNickname(), userDevice.getLang()),
                LangUtils.eventType(eventType, userDevice.getLang()));
    }
}
