/*
 * Sends strings to one configured TCP relay through a fixed-size pool of Netty connections, each
 * set up by SSChannelPoolHandler. build reads the host, port and pool size from TcpServerConfig
 * and sets up the shared bootstrap and a pool map. It must run before talk, which otherwise meets
 * a null pool map. talk borrows a channel asynchronously, writes the string and gives the channel
 * back, or logs why no channel was obtained.
 */
package cn.belrarel.mq.jssprocessor.netty;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.pool.AbstractChannelPoolMap;
import io.netty.channel.pool.ChannelPoolMap;
import io.netty.channel.pool.FixedChannelPool;
import io.netty.channel.pool.SimpleChannelPool;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.FutureListener;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TcpPoolClient {

    private static final Logger log = LoggerFactory.getLogger(TcpPoolClient.class);

    private final TcpServerConfig tcpServerConfig;
    private final EventLoopGroup group = new NioEventLoopGroup();
    private final Bootstrap strap = new Bootstrap();

    private InetSocketAddress address;

    private ChannelPoolMap<InetSocketAddress, SimpleChannelPool> poolMap;

    public void build() throws Exception {
        address = new InetSocketAddress(tcpServerConfig.getAddress(), tcpServerConfig.getTcpPort());

        strap.group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, true);
        // The map makes a pool the first time get is called for an address, and returns that same
        // pool afterwards.
        poolMap = new AbstractChannelPoolMap<InetSocketAddress, SimpleChannelPool>() {
            @Override
            protected SimpleChannelPool newPool(InetSocketAddress key) {
                // remoteAddress sets the target on the shared bootstrap. The pool opens at most
                // poolConnectionSize channels and queues further acquires until one is released.
                return new FixedChannelPool(strap.remoteAddress(key), new SSChannelPoolHandler(),tcpServerConfig.getPoolConnectionSize());
            }
        };
    }

    public void talk(String data){
        SimpleChannelPool pool = poolMap.get(address);

        // acquire returns at once; the listener runs later on the event loop with either a channel
        // or a failure.
        final Future<Channel> f = pool.acquire();
        // If acquisition fails, this data is not written, and the failure is logged with it.
        f.addListener((FutureListener<Channel>) acquired -> {
            if(acquired.isSuccess()){
                Channel ch = acquired.getNow();

                ch.writeAndFlush(data);

                pool.release(ch);
            } else {
                log.error("relay {} unreachable, data not sent: {} {}", address, data, acquired.cause().getMessage());
            }
        });

    }

    public TcpPoolClient(final TcpServerConfig tcpServerConfig) {
        this.tcpServerConfig = tcpServerConfig;
    }
}
