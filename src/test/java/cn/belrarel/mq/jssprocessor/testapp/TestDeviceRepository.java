/*
 * Spring Data repository of TestDevice rows, with a derived lookup by did.
 */
package cn.belrarel.mq.jssprocessor.testapp;

import cn.belrarel.mq.jssprocessor.SSDeviceRepository;

public interface TestDeviceRepository extends SSDeviceRepository<TestDevice, Integer> {
    TestDevice findByDid(String did);
}
