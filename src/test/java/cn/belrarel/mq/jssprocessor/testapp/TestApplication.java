/*
 * Builds the test context without component scanning. Auto-configuration supplies the
 * EntityManagerFactory and StringRedisTemplate used below, and the annotations add entities,
 * repositories, bound config properties and DeviceTcpClientService. basePackageClasses scans whole
 * packages, so DeviceTcpClient and its repository are found beside UserDevice and
 * UserDeviceRepository. The bean methods then wire the processor from the Redis-backed
 * DeviceRepository, the TestDevice-based service, the pool client and one JPA transaction manager.
 */
package cn.belrarel.mq.jssprocessor.testapp;

import cn.belrarel.mq.jssprocessor.SSDeviceServiceImpl;
import cn.belrarel.mq.jssprocessor.configuration.MqSunsunProcessorConfig;
import cn.belrarel.mq.jssprocessor.db2.entity.UserDevice;
import cn.belrarel.mq.jssprocessor.db2.repo.UserDeviceRepository;
import cn.belrarel.mq.jssprocessor.db2.service.DeviceTcpClientService;
import cn.belrarel.mq.jssprocessor.netty.TcpPoolClient;
import cn.belrarel.mq.jssprocessor.netty.TcpServerConfig;
import cn.belrarel.mq.jssprocessor.redis.DeviceRepository;

import javax.persistence.EntityManagerFactory;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.orm.jpa.JpaTransactionManager;

/** Wires the library as a device service does, with TestDevice as its device entity. */
@SpringBootConfiguration
@EnableAutoConfiguration
@EntityScan(basePackageClasses = {UserDevice.class, TestDevice.class})
@EnableJpaRepositories(basePackageClasses = {UserDeviceRepository.class, TestDeviceRepository.class})
@EnableConfigurationProperties({TcpServerConfig.class, MqSunsunProcessorConfig.class})
@Import(DeviceTcpClientService.class)
public class TestApplication {

    // One manager under three names, so a lookup by any of them, db1 or db2 included, gets the
    // same JPA manager on the one test database.
    @Bean(name = {"transactionManager", "db1TransactionManager", "db2TransactionManager"})
    public JpaTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory);
    }

    @Bean
    public DeviceRepository deviceRepository(StringRedisTemplate redisTemplate) {
        return new DeviceRepository(redisTemplate);
    }

    @Bean
    public SSDeviceServiceImpl ssDeviceService(TestDeviceRepository testDeviceRepository) {
        return new SSDeviceServiceImpl(testDeviceRepository);
    }

    // Spring calls build() on the client after constructing it, before it is injected into the
    // processor.
    @Bean(initMethod = "build")
    public TcpPoolClient tcpPoolClient(TcpServerConfig tcpServerConfig) {
        return new TcpPoolClient(tcpServerConfig);
    }

    // Bean named processor; DeviceTestBase autowires it by its type, RecordingProcessor.
    @Bean
    public RecordingProcessor processor(MqSunsunProcessorConfig config, TcpPoolClient tcpPoolClient,
                                        JpaTransactionManager transactionManager, SSDeviceServiceImpl ssDeviceService,
                                        UserDeviceRepository userDeviceRepository, DeviceRepository deviceRepository) {
        return new RecordingProcessor(config, tcpPoolClient, transactionManager, ssDeviceService,
                userDeviceRepository, deviceRepository);
    }
}
