/*
 * Keeps per-device strings in Redis under keys made by prefixing the device id with TIME or TCP,
 * each expiring 7200 seconds after its last write. updateTime stores the current Unix time in
 * whole seconds.
 */
package cn.belrarel.mq.jssprocessor.redis;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

public class DeviceRepository {

    private static final int ExpireSeconds = 7200;

    private RedisTemplate<String,String> redisTemplate;

    public DeviceRepository(RedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public void updateTime(String did){
        redisTemplate.opsForValue().set("TIME"+did,String.valueOf(System.currentTimeMillis() / 1000), ExpireSeconds, TimeUnit.SECONDS);
    }

    public void setTcpClientIdBy(String did,String tcpClientId){
        redisTemplate.opsForValue().set("TCP"+did,tcpClientId, ExpireSeconds, TimeUnit.SECONDS);
    }

    /**
     * Yields null when the key has expired or was never set.
     */
    public String getTcpClientIdBy(String did){
        return  redisTemplate.opsForValue().get("TCP" + did);
    }
}
