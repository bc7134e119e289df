package cn.belrarel.mq.jssprocessor;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;

/**
 * 设备的Repository，为设备的接口操作提供增删改查等事务处理.
 */

public interface SSDeviceRepository<T, ID> extends JpaRepository<T, ID> {
    /**
     * Takes a shared row lock that lasts until the surrounding transaction ends, so callers must
     * run inside a transaction.
     */
    @Lock(LockModeType.PESSIMISTIC_READ)
    T findByDidEquals(String did);

}
