package cn.belrarel.mq.jssprocessor.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Last handler of a pooled relay channel: logs each line the relay sends back and closes the
 * channel when it has been idle or has failed, so the pool opens a new one.
 */
public class TransferHandler extends SimpleChannelInboundHandler<String> {

    private static final Logger log = LoggerFactory.getLogger(TransferHandler.class);

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String msg) {
        log.info("relay replied: {}", msg);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            log.debug("channel idle, closing. Channel ID: {}", ctx.channel().id().asLongText());
            ctx.close();
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("relay channel error: {}", cause.getMessage());
        ctx.close();
    }
}
