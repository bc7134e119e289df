/*
 * Spring Data repository for DeviceTcpClient, offering a locked lookup by did and a conditional
 * bulk clear of the client id.
 */
package cn.belrarel.mq.jssprocessor.db2.repo;

import cn.belrarel.mq.jssprocessor.db2.entity.DeviceTcpClient;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface DeviceTcpClientRepository extends CrudRepository<DeviceTcpClient, Integer> {

    /**
     * Locks the found row for writing until the enclosing transaction ends, and returns null if no
     * row matches.
     */
    @Transactional
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    DeviceTcpClient findByDidEquals(String did);

    /**
     * Clears tcpClientId only while it still equals the given id, so a row already rebound to
     * another client stays untouched.
     */
    @Transactional
    @Modifying
    @Query(value = "update DeviceTcpClient t set t.tcpClientId='' where  t.did=?1 and t.tcpClientId=?2")
    void updateByDidAndTcpClientId(String did,String tcpClientId);
}
