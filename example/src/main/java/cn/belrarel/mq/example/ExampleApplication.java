/*
 * Wires a Spring Boot service that reads device messages from a durable RabbitMQ queue and hands
 * each one to an ExampleProcessor. The message is acknowledged by hand only after the processor
 * has handled it. The beans feed one another: the Redis-backed DeviceRepository, the
 * SSDeviceServiceImpl over ExampleDeviceRepository, the built TcpPoolClient and the single JPA
 * transaction manager all go into the processor. The listener container then wraps that processor
 * in a ManualAckProcessor. Push settings are bound from umeng.apps while the processor bean is
 * created. When the context closes, the processor's static executors are shut down.
 */
package cn.belrarel.mq.example;

import cn.belrarel.mq.jssprocessor.ManualAckProcessor;
import cn.belrarel.mq.jssprocessor.SSDeviceProcessorImpl;
import cn.belrarel.mq.jssprocessor.SSDeviceServiceImpl;
import cn.belrarel.mq.jssprocessor.UMengPusher;
import cn.belrarel.mq.jssprocessor.configuration.MqSunsunProcessorConfig;
import cn.belrarel.mq.jssprocessor.db2.entity.UserDevice;
import cn.belrarel.mq.jssprocessor.db2.repo.UserDeviceRepository;
import cn.belrarel.mq.jssprocessor.db2.service.DeviceTcpClientService;
import cn.belrarel.mq.jssprocessor.netty.TcpPoolClient;
import cn.belrarel.mq.jssprocessor.netty.TcpServerConfig;
import cn.belrarel.mq.jssprocessor.pushumeng.PushConfig;
import cn.belrarel.mq.jssprocessor.redis.DeviceRepository;

import java.util.List;

import javax.annotation.PreDestroy;
import javax.persistence.EntityManagerFactory;

import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.orm.jpa.JpaTransactionManager;

/**
 * A device service built on the library: takes device messages from a RabbitMQ queue and hands
 * them to its processor.
 */
@SpringBootApplication
@EntityScan(basePackageClasses = {UserDevice.class, ExampleDevice.class})
@EnableJpaRepositories(basePackageClasses = {UserDeviceRepository.class, ExampleDeviceRepository.class})
@EnableConfigurationProperties({TcpServerConfig.class, MqSunsunProcessorConfig.class})
@Import(DeviceTcpClientService.class)
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    // one database here, so the library's two transaction manager names are the same manager
    @Bean(name = {"transactionManager", "db1TransactionManager", "db2TransactionManager"})
    public JpaTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory);
    }

    @Bean
    public DeviceRepository deviceRepository(StringRedisTemplate redisTemplate) {
        return new DeviceRepository(redisTemplate);
    }

    @Bean
    public SSDeviceServiceImpl ssDeviceService(ExampleDeviceRepository exampleDeviceRepository) {
        return new SSDeviceServiceImpl(exampleDeviceRepository);
    }

    // Spring calls build once the client is constructed and before the processor bean receives it,
    // because the client cannot talk to the relay until it is built.
    @Bean(initMethod = "build")
    public TcpPoolClient tcpPoolClient(TcpServerConfig tcpServerConfig) {
        return new TcpPoolClient(tcpServerConfig);
    }

    @Bean
    public ExampleProcessor processor(MqSunsunProcessorConfig config, TcpPoolClient tcpPoolClient,
                                      JpaTransactionManager transactionManager, SSDeviceServiceImpl ssDeviceService,
                                      UserDeviceRepository userDeviceRepository, DeviceRepository deviceRepository,
                                      Environment environment) {
        // setPushConfigs is static, so this binding sets the push targets for the whole JVM. If
        // umeng.apps is absent, the empty list makes every later push a no-op.
        UMengPusher.setPushConfigs(Binder.get(environment)
                .bind("umeng.apps", Bindable.listOf(PushConfig.class)).orElse(List.of()));
        return new ExampleProcessor(config, tcpPoolClient, transactionManager, ssDeviceService,
                userDeviceRepository, deviceRepository);
    }

    @Bean
    public Queue deviceQueue(@Value("${example.queue}") String queue) {
        // The queue name comes from example.queue, which has no default, so startup fails without
        // it. The second argument marks the queue durable.
        return new Queue(queue, true);
    }

    @Bean
    public SimpleMessageListenerContainer deviceListener(ConnectionFactory connectionFactory, Queue deviceQueue,
                                                         ExampleProcessor processor) {
        SimpleMessageListenerContainer container = new SimpleMessageListenerContainer(connectionFactory);
        container.setQueues(deviceQueue);
        // With MANUAL mode the container never acks on its own. ManualAckProcessor acks only after
        // receiveMessage returns, so a message whose processing throws is left unacknowledged.
        container.setAcknowledgeMode(AcknowledgeMode.MANUAL);
        container.setMessageListener(new ManualAckProcessor(processor));
        return container;
    }

    @PreDestroy
    public void stop() {
        // The executors are static on SSDeviceProcessorImpl, so they are stopped here on shutdown
        // rather than through the processor bean.
        SSDeviceProcessorImpl.shutdownExecutors();
    }
}
