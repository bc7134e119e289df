/*
 * JPA entity for a device row, looked up by did, whose only field set by updates is t.
 */
package cn.belrarel.mq.jssprocessor.testapp;

import cn.belrarel.mq.jssprocessor.SSDevice;

import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class TestDevice extends SSDevice {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private String did;
    private Integer t;

    public TestDevice() {
    }

    public TestDevice(String did) {
        this.did = did;
    }

    @Override
    public void updateDevice(Map<String, Object> dataMap) {
        // Every update replaces t: a missing key sets null, and a value that isn't an Integer
        // throws ClassCastException.
        t = (Integer) dataMap.get("t");
    }

    public Integer getT() {
        return t;
    }
}
