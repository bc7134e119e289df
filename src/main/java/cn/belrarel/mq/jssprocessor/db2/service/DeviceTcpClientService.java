/*
 * Records which server address and client id a device is connected through, in one db2
 * transaction. It creates the device's tcp client row on first sight and refreshes that row on
 * later calls.
 */
package cn.belrarel.mq.jssprocessor.db2.service;

import cn.belrarel.mq.jssprocessor.db2.entity.DeviceTcpClient;
import cn.belrarel.mq.jssprocessor.db2.repo.DeviceTcpClientRepository;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DeviceTcpClientService {

    private DeviceTcpClientRepository deviceTcpClientRepository;

    public DeviceTcpClientRepository getDeviceTcpClientRepository() {
        return deviceTcpClientRepository;
    }

    public DeviceTcpClientService(DeviceTcpClientRepository deviceTcpClientRepository) {
        this.deviceTcpClientRepository = deviceTcpClientRepository;
    }

    @Transactional("db2TransactionManager")
    public void insert(String did,String regAddr,String clientId){
        // The write lock taken here on an existing row holds until the transaction commits, so
        // concurrent calls for the same did update it one after another.
        DeviceTcpClient deviceTcpClient = deviceTcpClientRepository.findByDidEquals(did);
        if(deviceTcpClient == null){
            //create
            deviceTcpClient = new DeviceTcpClient();
            deviceTcpClient.setDid(did);
            deviceTcpClient.setIp("");
            deviceTcpClient.setLogoutTime(0);
            deviceTcpClient.setTcpServerBind("");

        }
        deviceTcpClient.setServerBind(regAddr);
        // Stores seconds: 1700000000123 ms becomes 1700000000, which the next line casts to int
        // for prevLoginTime.
        deviceTcpClient.setUpdateTime(System.currentTimeMillis()/1000);
        deviceTcpClient.setPrevLoginTime((int) deviceTcpClient.getUpdateTime());
        deviceTcpClient.setTcpClientId(clientId);
        deviceTcpClientRepository.save(deviceTcpClient);
    }


}
