/*
 * Prepares each connection that a Netty channel pool opens, and logs acquire and release at debug
 * level. On creation it turns on TCP keep-alive and no-delay, then builds the pipeline. Inbound
 * bytes are cut at each newline, decoded to strings and passed on to TransferHandler. Outbound
 * strings are encoded to bytes, and an idle handler watches for 30 seconds with neither read nor
 * write.
 */
package cn.belrarel.mq.jssprocessor.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.pool.ChannelPoolHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up pooled channels with a newline-delimited string pipeline.
 */
public class SSChannelPoolHandler implements ChannelPoolHandler {

    private static final Logger log = LoggerFactory.getLogger(SSChannelPoolHandler.class);

    @Override
    public void channelReleased(Channel ch) throws Exception {
        if(log.isDebugEnabled()) {
            log.debug("channelReleased. Channel ID: {}", ch.id().asLongText());
        }
    }

    @Override
    public void channelAcquired(Channel ch) throws Exception {
        if(log.isDebugEnabled()){
            log.debug("channelAcquired. Channel ID: {}", ch.id().asLongText());
        }
    }

    @Override
    public void channelCreated(Channel ch) throws Exception {
        //'\n'
        ByteBuf delimiter = Unpooled.copiedBuffer("\n".getBytes());

        if(log.isDebugEnabled()) {
            log.debug("channelCreated. Channel ID: {}", ch.id().asLongText());
        }
        // The cast assumes the pool's bootstrap creates socket channels; any other channel type
        // throws ClassCastException here.
        SocketChannel channel = (SocketChannel) ch;
        channel.config().setKeepAlive(true);
        channel.config().setTcpNoDelay(true);
        // Data that reaches 1024 bytes without a newline makes the decoder throw
        // TooLongFrameException. After 30 seconds without traffic, the idle handler sends an idle
        // event on to TransferHandler.
        channel.pipeline()
                .addLast(new DelimiterBasedFrameDecoder(1024, delimiter))
                .addLast(new StringDecoder())
                .addLast(new StringEncoder())
                .addLast(new IdleStateHandler(0, 0, 30, TimeUnit.SECONDS))
                .addLast(new TransferHandler());
    }

}
