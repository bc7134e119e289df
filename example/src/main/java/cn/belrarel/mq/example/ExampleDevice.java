package cn.belrarel.mq.example;

import cn.belrarel.mq.jssprocessor.SSDevice;

import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The device service's own entity: the shared SSDevice columns plus two info fields.
 */
@Entity
@Table(name = "example_device")
public class ExampleDevice extends SSDevice {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @Column(unique = true)
    private String did;

    // temperature and power, as the device reports them in info
    private Integer t;
    private Integer pwr;

    @Override
    public void updateDevice(Map<String, Object> dataMap) {
        if (dataMap.get("t") instanceof Number) {
            t = ((Number) dataMap.get("t")).intValue();
        }
        if (dataMap.get("pwr") instanceof Number) {
            pwr = ((Number) dataMap.get("pwr")).intValue();
        }
    }
}
