/*
 * Hands each RabbitMQ message body to an SSDeviceProcessor as text and acknowledges it only after
 * processing returns.
 */
package cn.belrarel.mq.jssprocessor;

import com.rabbitmq.client.Channel;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;

public class ManualAckProcessor implements ChannelAwareMessageListener {

    SSDeviceProcessor processor;

    public ManualAckProcessor(SSDeviceProcessor processor){
        this.processor = processor;
    }

    @Override
    public void onMessage(Message message, Channel channel) throws Exception {
        // Decodes the body with the platform default charset.
        processor.receiveMessage(new String(message.getBody()));
        // Skipped when receiveMessage throws, which leaves the message unacknowledged; false acks
        // only this delivery tag.
        channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
    }
}
