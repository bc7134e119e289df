/*
 * Spring Data JPA repository for UserDevice keyed by integer id, adding a paged query for every
 * row whose did equals the given value.
 */
package cn.belrarel.mq.jssprocessor.db2.repo;

import cn.belrarel.mq.jssprocessor.db2.entity.UserDevice;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserDeviceRepository extends JpaRepository<UserDevice, Integer> {
    Page<UserDevice> findAllByDidEquals(String did, Pageable pageable);
}
