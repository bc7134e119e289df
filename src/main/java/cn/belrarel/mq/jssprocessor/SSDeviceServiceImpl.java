/*
 * Applies device message data to the SSDevice row for a did. Each method runs in its own
 * transaction on the db1 transaction manager, so the locking read in findByDidEquals keeps its
 * lock until the save commits. The repository comes from the constructor or the setter.
 */
package cn.belrarel.mq.jssprocessor;

import java.util.Map;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Every method loads the device by did under a write lock and does nothing when no SSDevice is
 * found.
 */
public class SSDeviceServiceImpl implements SSDeviceService {
    private SSDeviceRepository ssDeviceRepository;
    /**
     * Leaves the repository null; setSsDeviceRepository must be called before any service method.
     */
    public SSDeviceServiceImpl(){

    }
    public SSDeviceServiceImpl(SSDeviceRepository ssDeviceRepository){
        this.ssDeviceRepository = ssDeviceRepository;
    }

    public void setSsDeviceRepository(SSDeviceRepository ssDeviceRepository) {
        this.ssDeviceRepository = ssDeviceRepository;
    }

    public SSDeviceRepository getSsDeviceRepository() {
        return ssDeviceRepository;
    }

    @Override
    @Transactional("db1TransactionManager")
    public void login(String did, String clientId, String regAddr, String ip, String ctrlPwd, String version, String deviceType) {
        Object device = getSsDeviceRepository().findByDidEquals(did);
        if (device instanceof SSDevice ssDevice) {
            // Only non-empty arguments overwrite stored fields, so a login message without
            // reg_addr keeps the stored address.
            if (!StringUtils.isEmpty(clientId)) {
                ssDevice.setTcpClientId(clientId);
            }
            if (!StringUtils.isEmpty(regAddr)) {
                ssDevice.setTcpRegAddr(regAddr);
            }
            if (!StringUtils.isEmpty(ip)) {
                ssDevice.setLastLoginIp(ip);
            }
            if (!StringUtils.isEmpty(ctrlPwd)) {
                ssDevice.setCtrlPwd(ctrlPwd);
            }
            if (!StringUtils.isEmpty(version)) {
                ssDevice.setVer(version);
            }
            if (!StringUtils.isEmpty(deviceType)) {
                ssDevice.setDeviceType(deviceType);
            }
            getSsDeviceRepository().save(ssDevice);
        }
    }
    @Override
    @Transactional("db1TransactionManager")
    public void updateDeviceTime(String did, long now) {
        Object device = ssDeviceRepository.findByDidEquals(did);
        if (device instanceof SSDevice ssDevice) {
            // now is in epoch seconds, as passed by updateActiveTime and upgrade.
            ssDevice.setUpdateTime(now);
            ssDeviceRepository.save(ssDevice);
        }
    }

    @Override
    @Transactional("db1TransactionManager")
    public void updateDeviceTime(String did, long now, int state) {
        Object device = ssDeviceRepository.findByDidEquals(did);
        if (device instanceof SSDevice ssDevice) {
            ssDevice.setUpdateTime(now);
            ssDevice.setDeviceState(state);
            ssDeviceRepository.save(ssDevice);
        }
    }

    @Override
    @Transactional("db1TransactionManager")
    public void logout(String did, String clientId) {
        Object device = ssDeviceRepository.findByDidEquals(did);
        // The stored id is cleared only if it equals clientId ignoring case; a logout for an older
        // connection after the device has logged in again leaves the new id. clientId must be
        // non-null.
        if (device instanceof SSDevice ssDevice && clientId.equalsIgnoreCase(ssDevice.getTcpClientId())) {
            ssDevice.setTcpClientId("");
            ssDeviceRepository.save(ssDevice);
        }
    }

    @Override
    @Transactional("db1TransactionManager")
    public void updateDevice(String did, Map<String, Object> updateDevice) {
        Object device = ssDeviceRepository.findByDidEquals(did);

        if (device instanceof SSDevice ssDevice) {
            // The update time comes from the server clock in seconds, not from the message, and is
            // set before the map is handed to SSDevice.updateDevice.
            ssDevice.setUpdateTime(System.currentTimeMillis() / 1000);
            ssDevice.updateDevice(updateDevice);
            ssDeviceRepository.save(ssDevice);
        }
    }
}
