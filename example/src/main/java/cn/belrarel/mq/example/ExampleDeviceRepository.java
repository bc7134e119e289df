/*
 * JPA repository for ExampleDevice rows keyed by Integer id, through SSDeviceRepository.
 */
package cn.belrarel.mq.example;

import cn.belrarel.mq.jssprocessor.SSDeviceRepository;

public interface ExampleDeviceRepository extends SSDeviceRepository<ExampleDevice, Integer> {
}
