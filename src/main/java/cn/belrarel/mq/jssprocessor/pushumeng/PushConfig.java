/*
 * Lombok @Data generates getters, setters, equals, hashCode and toString for these five push
 * settings.
 */
package cn.belrarel.mq.jssprocessor.pushumeng;

import lombok.Data;

@Data
public class PushConfig {

    private String aliasType;

    private String appKey;

    private String appSecret;

    private String deviceType;

    private Boolean productionMode;

}
