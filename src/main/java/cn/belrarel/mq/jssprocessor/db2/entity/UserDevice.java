/*
 * JPA entity for one row of itboye_user_device, linking a user uid to a device did with per-user
 * settings: nicknames, device type, temperature limits, notification and validity flags, timezone,
 * language, app key and free-form extra text. It is plain state: setters store values as given
 * with no range or null checks, and getters return them unchanged. UserDeviceRepository reads
 * these rows by did a page at a time, and no uniqueness on did is declared here, so several rows
 * may share one did.
 */
package cn.belrarel.mq.jssprocessor.db2.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Only the table name is set. Unlike the tcp client entity, no index or unique constraint is
 * declared, so nothing in this mapping stops duplicate uid and did pairs.
 */
@Table(name = "itboye_user_device")
@Entity
public class UserDevice {
    /**
     * The key comes from the database on insert, so a new instance has id 0 until saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    private int uid;
    private String did;
    /**
     * createTime, updateTime and lastLoginTime are int, so any timestamp stored here must fit in
     * 2147483647. The tcp client entity keeps its updateTime as long instead.
     */
    private int createTime;
    private int updateTime;
    private String deviceNickname;
    /**
     * The explicit column names pin these two fields to nickname_a and nickname_b, regardless of
     * how the naming strategy maps the other fields.
     */
    @Column(name = "nickname_a")
    private String nicknameA;
    @Column(name = "nickname_b")
    private String nicknameB;
    private String deviceType;
    /**
     * tempMax, tempMin and tempAlert are plain ints, and nothing here relates them to each other:
     * tempMin 30 with tempMax 20 is stored as is.
     */
    private int tempMax;
    private int tempMin;
    private int tempAlert;
    /**
     * isStateNotify, isValid, offlineStatus and offlineNotify are ints rather than booleans, so
     * the entity accepts any integer, not only 0 and 1.
     */
    private int isStateNotify;
    private int timezone;
    /**
     * extra is kept as an opaque string, and nothing in this entity parses it.
     */
    private String extra;
    private String lang;
    private String appKey;
    private int isValid;
    private int offlineStatus;
    private int offlineNotify;
    private int lastLoginTime;

    /**
     * Prints every field in declaration order, appKey and extra included, so logging this object
     * writes all of them out.
     */
    @Override
    public String toString() {
        return "UserDevice{" +
                "id=" + id +
                ", uid=" + uid +
                ", did='" + did + '\'' +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                ", deviceNickname='" + deviceNickname + '\'' +
                ", nicknameA='" + nicknameA + '\'' +
                ", nicknameB='" + nicknameB + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", tempMax=" + tempMax +
                ", tempMin=" + tempMin +
                ", tempAlert=" + tempAlert +
                ", isStateNotify=" + isStateNotify +
                ", timezone=" + timezone +
                ", extra='" + extra + '\'' +
                ", lang='" + lang + '\'' +
                ", appKey='" + appKey + '\'' +
                ", isValid=" + isValid +
                ", offlineStatus=" + offlineStatus +
                ", offlineNotify=" + offlineNotify +
                ", lastLoginTime=" + lastLoginTime +
                '}';
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    public void setDeviceNickname(String deviceNickname) {
        this.deviceNickname = deviceNickname;
    }

    public void setNicknameA(String nicknameA) {
        this.nicknameA = nicknameA;
    }

    public void setNicknameB(String nicknameB) {
        this.nicknameB = nicknameB;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setTempMax(int tempMax) {
        this.tempMax = tempMax;
    }

    public void setTempMin(int tempMin) {
        this.tempMin = tempMin;
    }

    public void setTempAlert(int tempAlert) {
        this.tempAlert = tempAlert;
    }

    public void setIsStateNotify(int isStateNotify) {
        this.isStateNotify = isStateNotify;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setIsValid(int isValid) {
        this.isValid = isValid;
    }

    public void setOfflineStatus(int offlineStatus) {
        this.offlineStatus = offlineStatus;
    }

    public void setOfflineNotify(int offlineNotify) {
        this.offlineNotify = offlineNotify;
    }

    public void setLastLoginTime(int lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public int getId() {
        return id;
    }

    public int getUid() {
        return uid;
    }

    public String getDid() {
        return did;
    }

    public int getCreateTime() {
        return createTime;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    public String getDeviceNickname() {
        return deviceNickname;
    }

    public String getNicknameA() {
        return nicknameA;
    }

    public String getNicknameB() {
        return nicknameB;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public int getTempMax() {
        return tempMax;
    }

    public int getTempMin() {
        return tempMin;
    }

    public int getTempAlert() {
        return tempAlert;
    }

    public int getIsStateNotify() {
        return isStateNotify;
    }

    public int getTimezone() {
        return timezone;
    }

    public String getExtra() {
        return extra;
    }

    public String getLang() {
        return lang;
    }

    public String getAppKey() {
        return appKey;
    }

    public int getIsValid() {
        return isValid;
    }

    public int getOfflineStatus() {
        return offlineStatus;
    }

    public int getOfflineNotify() {
        return offlineNotify;
    }

    public int getLastLoginTime() {
        return lastLoginTime;
    }

    /**
     * Sets every column including id. Passing a nonzero id makes save treat the object as an
     * existing row to merge rather than a new one to insert.
     */
    public UserDevice(int id, int uid, String did, int createTime, int updateTime, String deviceNickname, String nicknameA, String nicknameB, String deviceType, int tempMax, int tempMin, int tempAlert, int isStateNotify, int timezone, String extra, String lang, String appKey, int isValid, int offlineStatus, int offlineNotify, int lastLoginTime) {
        this.id = id;
        this.uid = uid;
        this.did = did;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.deviceNickname = deviceNickname;
        this.nicknameA = nicknameA;
        this.nicknameB = nicknameB;
        this.deviceType = deviceType;
        this.tempMax = tempMax;
        this.tempMin = tempMin;
        this.tempAlert = tempAlert;
        this.isStateNotify = isStateNotify;
        this.timezone = timezone;
        this.extra = extra;
        this.lang = lang;
        this.appKey = appKey;
        this.isValid = isValid;
        this.offlineStatus = offlineStatus;
        this.offlineNotify = offlineNotify;
        this.lastLoginTime = lastLoginTime;
    }

    /**
     * JPA needs this no-argument constructor to build instances when reading rows.
     */
    public UserDevice() {
    }
}
