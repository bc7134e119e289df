package cn.belrarel.mq.jssprocessor;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;

/**
 * 设备的Repository，为设备的接口操作提供增删改查等事务处理.
 */

public interface SSDeviceRepository<T, ID> extends JpaRepository<T, ID> {
    /**
     * Takes an exclusive row lock that lasts until the surrounding transaction ends, so callers
     * must run inside a transaction, and concurrent updates of one did run one at a time.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    T findByDidEquals(String did);

}
