/*
 * Holds one parsed message map, its raw text and the device id drawn from the map, with typed
 * lookups.
 */
package cn.belrarel.mq.jssprocessor;

import java.util.Map;

public class SSDeviceProcessorContext {
    private String did;
    private String latestMsg;
    private Map<String, Object> dataMap;

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
        // A missing did becomes an empty string; a null map throws here.
        this.did = String.valueOf(dataMap.getOrDefault("did", ""));
    }

    public void setLatestMsg(String latestMsg){
        this.latestMsg = latestMsg;
    }

    public String getData(String key, String def){
        if(dataMap == null){
            return null;
        }
        return String.valueOf(dataMap.getOrDefault(key, def));
    }

    public Integer getData(String key, Integer def){
        if(dataMap == null){
            return 0;
        }
        // Values pass through text, so 255 or "255" give 255 but 25.5 throws
        // NumberFormatException; a null map gives 0, not def.
        return Integer.valueOf(String.valueOf(dataMap.getOrDefault(key, def)));
    }

    public String getDid() {
        return did;
    }

    public String getLatestMsg() {
        return latestMsg;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }
}
