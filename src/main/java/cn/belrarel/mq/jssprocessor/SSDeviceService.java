/*
 * Declares the device-record writes that the message processor makes, one per message kind: login,
 * logout, info updates, and active-time updates with or without a state.
 */
package cn.belrarel.mq.jssprocessor;

import java.util.Map;

public interface SSDeviceService {

    // 更新设备在线时间
    void updateDeviceTime(String did, long now);

    // 更新设备在线时间, 带设备状态
    void updateDeviceTime(String did, long now, int state);

    // 设备下线, 清除设备的通讯ID
    void logout(String did, String clientId);

    // 更新设备信息
    void updateDevice(String did, Map<String, Object> updateDevice);

    // 设备登录, 把相关数据更新到数据库
    void login(String did, String clientId, String regAddr, String ip, String ctrlPwd, String version, String deviceType);
}
