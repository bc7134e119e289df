/*
 * JPA entity for one row of sunsun_device_tcp_client, recording which TCP client id and server
 * address a device did is bound to, along with its login, update and logout times.
 * DeviceTcpClientService loads it under a write lock by did, creates or refreshes its fields
 * through the setters and saves it back. The repository can also blank tcpClientId in place with a
 * bulk update.
 */
package cn.belrarel.mq.jssprocessor.db2.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The unique index on did allows at most one row per device, which is why the repository's lookup
 * by did returns a single entity. tcpClientId gets a plain index, so the same value may appear on
 * several rows.
 */
@Table(name = "sunsun_device_tcp_client",
        indexes = {@Index(columnList = "tcpClientId", name = "tcp_client_id", unique = false),
                @Index(columnList = "did", name = "did", unique = true)
        })
@Entity
public class DeviceTcpClient {

    private static final Logger log = LoggerFactory.getLogger(DeviceTcpClient.class);

    // The database assigns the key on insert, so a new instance keeps id 0 until saved. Spring
    // Data's save treats that 0 as new and inserts rather than merges.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    private String tcpClientId;
    private String did;
    // This is an int while updateTime is long. The service copies updateTime into it with an int
    // cast, so it holds seconds, not milliseconds.
    private int prevLoginTime;
    private long updateTime;
    private long logoutTime;
    private String ip;
    private String serverBind;
    private String tcpServerBind;

    public DeviceTcpClient() {
    }

    @Override
    public String toString() {
        return "DeviceTcpClient{" +
                "id=" + id +
                ", tcpClientId='" + tcpClientId + '\'' +
                ", did='" + did + '\'' +
                ", prevLoginTime=" + prevLoginTime +
                ", updateTime=" + updateTime +
                ", logoutTime=" + logoutTime +
                ", ip='" + ip + '\'' +
                ", serverBind='" + serverBind + '\'' +
                ", tcpServerBind='" + tcpServerBind + '\'' +
                '}';
    }

    public DeviceTcpClient(int id, String tcpClientId, String did, int prevLoginTime, long updateTime, long logoutTime, String ip, String serverBind, String tcpServerBind) {
        this.id = id;
        this.tcpClientId = tcpClientId;
        this.did = did;
        this.prevLoginTime = prevLoginTime;
        this.updateTime = updateTime;
        this.logoutTime = logoutTime;
        this.ip = ip;
        this.serverBind = serverBind;
        this.tcpServerBind = tcpServerBind;
    }

    public int getId() {
        return id;
    }

    public String getTcpClientId() {
        return tcpClientId;
    }

    public String getDid() {
        return did;
    }

    public int getPrevLoginTime() {
        return prevLoginTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public long getLogoutTime() {
        return logoutTime;
    }

    public String getIp() {
        return ip;
    }

    public String getServerBind() {
        return serverBind;
    }

    public String getTcpServerBind() {
        return tcpServerBind;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTcpClientId(String tcpClientId) {
        this.tcpClientId = tcpClientId;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setPrevLoginTime(int prevLoginTime) {
        this.prevLoginTime = prevLoginTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setLogoutTime(long logoutTime) {
        this.logoutTime = logoutTime;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setServerBind(String serverBind) {
        this.serverBind = serverBind;
    }

    public void setTcpServerBind(String tcpServerBind) {
        this.tcpServerBind = tcpServerBind;
    }
}
