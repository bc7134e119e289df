/*
 * Declares the state shared by every device type as a JPA mapped superclass: its fields become
 * columns of each entity that extends it, and it has no table of its own. Subclasses supply
 * updateDevice to apply incoming key-value data to their own state. The shared fields are set
 * through the full constructor or the setters, neither of which checks its input.
 */
package cn.belrarel.mq.jssprocessor;

import java.util.Map;

import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class SSDevice {

    private long updateTime;

    private int deviceState;

    private String ver;

    private String lastLoginIp;

    private String ctrlPwd;

    private String tcpRegAddr;

    private String deviceType;

    private String tcpClientId;


    /**
     * Each subclass decides which keys it reads and how it converts their values; nothing here
     * calls it.
     */
    public abstract void updateDevice(Map<String, Object> dataMap);

    public void setUpdateTime(final long updateTime) {
        this.updateTime = updateTime;
    }

    public void setDeviceState(final int deviceState) {
        this.deviceState = deviceState;
    }

    public void setVer(final String ver) {
        this.ver = ver;
    }

    public void setLastLoginIp(final String lastLoginIp) {
        this.lastLoginIp = lastLoginIp;
    }

    public void setCtrlPwd(final String ctrlPwd) {
        this.ctrlPwd = ctrlPwd;
    }

    public void setTcpRegAddr(final String tcpRegAddr) {
        this.tcpRegAddr = tcpRegAddr;
    }


    public void setDeviceType(final String deviceType) {
        this.deviceType = deviceType;
    }

    public void setTcpClientId(final String tcpClientId) {
        this.tcpClientId = tcpClientId;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public int getDeviceState() {
        return deviceState;
    }

    public String getVer() {
        return ver;
    }

    public String getLastLoginIp() {
        return lastLoginIp;
    }

    public String getCtrlPwd() {
        return ctrlPwd;
    }

    public String getTcpRegAddr() {
        return tcpRegAddr;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getTcpClientId() {
        return tcpClientId;
    }
    /**
     * Assigns each argument to its field unchanged, with no null or range checks; since several
     * parameters are Strings, a caller that swaps two of them still compiles.
     */
    public SSDevice(final long updateTime, final int deviceState, final String ver, final String lastLoginIp, final String ctrlPwd, final String tcpRegAddr, final String deviceType, final String tcpClientId) {
        this.updateTime = updateTime;
        this.deviceState = deviceState;
        this.ver = ver;
        this.lastLoginIp = lastLoginIp;
        this.ctrlPwd = ctrlPwd;
        this.tcpRegAddr = tcpRegAddr;
        this.deviceType = deviceType;
        this.tcpClientId = tcpClientId;
    }

    /**
     * JPA requires a no-argument constructor on entity classes, and subclass constructors reach it
     * through this one.
     */
    public SSDevice() {
    }
}
