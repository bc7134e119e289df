/*
 * Runs TransferHandler in an EmbeddedChannel. An inbound reply is only logged and leaves the
 * channel open, while an idle event or an exception closes it.
 */
package cn.belrarel.mq.jssprocessor.netty;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TransferHandlerTest {

    @Test
    void repliesKeepTheChannelAndIdleOrErrorsCloseIt() {
        EmbeddedChannel channel = new EmbeddedChannel(new TransferHandler());
        channel.writeInbound("ok");
        assertTrue(channel.isOpen());
        // ALL_IDLE_STATE_EVENT is an IdleStateEvent, so the handler closes the channel.
        channel.pipeline().fireUserEventTriggered(IdleStateEvent.ALL_IDLE_STATE_EVENT);
        assertFalse(channel.isOpen());

        EmbeddedChannel failing = new EmbeddedChannel(new TransferHandler());
        failing.pipeline().fireExceptionCaught(new IOException("reset"));
        assertFalse(failing.isOpen());
    }
}
