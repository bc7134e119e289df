/*
 * Holds the relay connection settings that Spring Boot binds from properties under the
 * cn.belrarel.tcp.server prefix; the four-argument constructor builds one directly. TcpPoolClient
 * reads the address, port and pool size. The annotations declare ranges of 15 to 600 for idle
 * seconds, 1000 to 65535 for the port and 1 to 30 for the pool size.
 */
package cn.belrarel.mq.jssprocessor.netty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from properties under this prefix, for example cn.belrarel.tcp.server.tcp-port.
 */
@ConfigurationProperties(prefix = "cn.belrarel.tcp.server")
public class TcpServerConfig {

    @NotNull
    @Size(min = 15, max = 600)
    private int idleSeconds;

    /**
     * Passed with tcpPort to InetSocketAddress in TcpPoolClient.build, which resolves a host name
     * at that point.
     */
    @NotNull
    private String address;

    /**
     * InetSocketAddress throws IllegalArgumentException for a port outside 0 to 65535.
     */
    @NotNull
    @Size(min = 1000, max = 65535)
    private int tcpPort;

    /**
     * 连接池大小
     */
    @NotNull
    @Size(min = 1, max = 30)
    private int poolConnectionSize;

    public int getIdleSeconds() {
        return idleSeconds;
    }

    public String getAddress() {
        return address;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public int getPoolConnectionSize() {
        return poolConnectionSize;
    }

    public void setIdleSeconds(final int idleSeconds) {
        this.idleSeconds = idleSeconds;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public void setTcpPort(final int tcpPort) {
        this.tcpPort = tcpPort;
    }

    public void setPoolConnectionSize(final int poolConnectionSize) {
        this.poolConnectionSize = poolConnectionSize;
    }

    public TcpServerConfig(final int idleSeconds, final String address, final int tcpPort, final int poolConnectionSize) {
        this.idleSeconds = idleSeconds;
        this.address = address;
        this.tcpPort = tcpPort;
        this.poolConnectionSize = poolConnectionSize;
    }

    public TcpServerConfig(){

    }
}
