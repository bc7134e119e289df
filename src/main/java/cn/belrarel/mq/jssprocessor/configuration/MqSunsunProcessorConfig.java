package cn.belrarel.mq.jssprocessor.configuration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from properties under this prefix, for example cn.belrarel.mq.processor.send-info.
 * SSDeviceProcessorImpl forwards info to the relay when sendInfo is 0, and ctrl_info when
 * sendCtrlInfo is 1.
 */
@ConfigurationProperties(prefix = "cn.belrarel.mq.processor")
public class MqSunsunProcessorConfig {

    private int sendInfo;

    private int sendCtrlInfo;

    public int getSendInfo() {
        return sendInfo;
    }

    public int getSendCtrlInfo() {
        return sendCtrlInfo;
    }

    public void setSendInfo(final int sendInfo) {
        this.sendInfo = sendInfo;
    }

    public void setSendCtrlInfo(final int sendCtrlInfo) {
        this.sendCtrlInfo = sendCtrlInfo;
    }
}
