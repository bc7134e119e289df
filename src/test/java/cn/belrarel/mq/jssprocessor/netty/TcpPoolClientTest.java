/*
 * Checks that talking through a pool whose relay port has no listener does not throw, and that it
 * logs an ERROR whose message contains the payload.
 */
package cn.belrarel.mq.jssprocessor.netty;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.*;

class TcpPoolClientTest {

    @Test
    void talkReportsARelayThatCannotBeReached() throws Exception {
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        ((Logger) LoggerFactory.getLogger(TcpPoolClient.class)).addAppender(logged);
        TcpPoolClient client = new TcpPoolClient(new TcpServerConfig(30, "127.0.0.1", 18399, 1));
        client.build();
        client.talk("{\"t\":\"110\"}");
        // Polls every 100 ms, up to 50 times or about 5 seconds, until the first log event
        // arrives.
        for (int i = 0; i < 50 && logged.list.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(Level.ERROR, logged.list.get(0).getLevel());
        assertTrue(logged.list.get(0).getFormattedMessage().contains("{\"t\":\"110\"}"));
    }
}
