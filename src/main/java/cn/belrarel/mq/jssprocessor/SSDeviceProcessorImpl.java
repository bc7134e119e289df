/*
 * Handles JSON messages from devices one at a time on each thread: receiveMessage sets up a
 * per-thread context, and processMsg parses the text into a map, stores it in that context,
 * refreshes the device's active time and dispatches on the type field to a handler. Handlers read
 * fields through getData and getDid. They write device state through SSDeviceService and
 * deviceRepository, and hand outgoing work (forwarding device info over the TcpPoolClient, app
 * pushes) to a static cached thread pool as Runnable objects. The active-time map and the thread
 * pool are static, so every instance shares them. event passes per-user work to two empty hook
 * methods that subclasses override.
 */
package cn.belrarel.mq.jssprocessor;

import cn.belrarel.mq.jssprocessor.configuration.MqSunsunProcessorConfig;
import cn.belrarel.mq.jssprocessor.db2.entity.UserDevice;
import cn.belrarel.mq.jssprocessor.db2.repo.UserDeviceRepository;
import cn.belrarel.mq.jssprocessor.netty.TcpPoolClient;
import cn.belrarel.mq.jssprocessor.redis.DeviceRepository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import org.slf4j.Logger;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.StringUtils;

@Slf4j
public class SSDeviceProcessorImpl implements SSDeviceProcessor {

    public static final String Empty = "";
    /**
     * Created with a count of 1, so only the first message handled by this instance releases
     * threads waiting on getLatch(); later countDown calls have no effect.
     */
    protected CountDownLatch latch = new CountDownLatch(1);

    // 记录最近的设备心跳时间
    protected static Map<String, Long> deviceActiveTime = new ConcurrentHashMap<String, Long>();

    protected TcpPoolClient tcpPoolClient;

    protected DeviceRepository deviceRepository;
    protected UserDeviceRepository userDeviceRepository;
    protected SSDeviceService ssDeviceService;
    protected PlatformTransactionManager platformTransactionManager;
    protected DefaultTransactionDefinition def;
    protected MqSunsunProcessorConfig mqSunsunProcessorConfig;
    protected ObjectMapper objectMapper;

    /**
     * Shared by all instances for info forwarding and app pushes; once shutdownExecutors has run,
     * further execute calls are rejected.
     */
    public static ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    /**
     * Holds the message being handled on this thread; it is only set inside receiveMessage and is
     * removed when that call ends.
     */
    public static ThreadLocal<SSDeviceProcessorContext> contextThreadLocal = new ThreadLocal<SSDeviceProcessorContext>();

    public Boolean isSendToGatewayClient() {
        return false;
    }

    /**
     * The transaction definition built here gives every newTransaction call its own new
     * transaction (REQUIRES_NEW) with read-committed isolation and a 10-second timeout.
     */
    public SSDeviceProcessorImpl(MqSunsunProcessorConfig mqSunsunProcessorConfig, TcpPoolClient tcpPoolClient,
                                 PlatformTransactionManager db1PlatformTransactionManager,
                                 SSDeviceService ssDeviceService,
                                 UserDeviceRepository userDeviceRepository,
                                 DeviceRepository deviceRepository){
        this.deviceRepository = deviceRepository;
        this.userDeviceRepository = userDeviceRepository;
        this.ssDeviceService = ssDeviceService;
        this.platformTransactionManager = db1PlatformTransactionManager;
        this.tcpPoolClient = tcpPoolClient;
        this.mqSunsunProcessorConfig = mqSunsunProcessorConfig;
        objectMapper = new ObjectMapper();
        def = new DefaultTransactionDefinition();
        def.setName(getClass().getName());
        def.setTimeout(10);
        def.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    // 关闭消息推送线程池
    public static void shutdownExecutors() {
        try {
            if (cachedThreadPool != null) {
                cachedThreadPool.shutdown();
                if (!cachedThreadPool.awaitTermination(800, TimeUnit.MILLISECONDS)) {
                    cachedThreadPool.shutdownNow();
                }
            }
        } catch (InterruptedException ie) {
            if (cachedThreadPool != null) {
                cachedThreadPool.shutdownNow();
            }
        }
    }

    public TcpPoolClient getTcpPoolClient() {
        return tcpPoolClient;
    }

    public MqSunsunProcessorConfig getMqSunsunProcessorConfig() {
        return mqSunsunProcessorConfig;
    }

    /**
     * The caller owns the returned status and must commit or roll it back through the same
     * platformTransactionManager.
     */
    public TransactionStatus newTransaction() {
        return platformTransactionManager.getTransaction(def);
    }


    public SSDeviceService getSsDeviceService() {
        return ssDeviceService;
    }

    public static Logger getLog() {
        return log;
    }

    public static Map<String, Long> getDeviceActiveTime() {
        return deviceActiveTime;
    }

    public PlatformTransactionManager getPlatformTransactionManager() {
        return platformTransactionManager;
    }

    public DefaultTransactionDefinition getDef() {
        return def;
    }

    public DeviceRepository getDeviceRepository() {
        return deviceRepository;
    }

    public UserDeviceRepository getUserDeviceRepository() {
        return userDeviceRepository;
    }

    /**
     * Valid only while receiveMessage runs on the same thread; elsewhere the context is null and
     * this throws a NullPointerException.
     */
    public String getDid() {
        return contextThreadLocal.get().getDid();
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    protected String getData(String key, String defaultVal) {
        return contextThreadLocal.get().getData(key, defaultVal);
    }

    protected Integer getData(String key, Integer defaultVal) {
        return contextThreadLocal.get().getData(key, defaultVal);
    }

    protected String getLatestMsg() {
        return contextThreadLocal.get().getLatestMsg();
    }

    /**
     * 缓存时间, 默认10分钟
     *
     * @return
     */
    public int getCacheTime() {
        return 600;
    }

    /**
     * A message that parses to null or to an empty map, or that lacks type or did, returns before
     * the context is filled, so no handler runs and the active time is not touched. Types not
     * listed below still refresh the active time.
     */
    protected void processMsg(String message) throws JsonProcessingException {
        Map<String, Object> dataMap = objectMapper.readValue(message, HashMap.class);
        if (dataMap == null || dataMap.isEmpty()) {
            log.debug("json string convert to map failed!");
            return;
        }
        if (!dataMap.containsKey("type") || !dataMap.containsKey("did")) {
            log.debug("data lack type or did!");
            return;
        }
        String type = String.valueOf(dataMap.getOrDefault("type", ""));
        // The context must be filled before updateActiveTime, because getDid reads from it.
        contextThreadLocal.get().setDataMap(dataMap);
        contextThreadLocal.get().setLatestMsg(message);
        if (log.isDebugEnabled()) {
            log.debug("消息类型: {}", type);
        }
        updateActiveTime();
        switch (type) {
            case "hb":  // 心跳
                hb();
                break;
            case "event": // 告警
                event();
                break;
            case "login":// 登录
                login();
                break;
            case "logout":// 登出
                logout();
                break;
            case "ctrl_info": // 控制信息
                ctrlInfo();
                break;
            case "info": // 设备信息
                info();
                break;
            case "info_partial": // 设备信息
                infoPartial();
                break;
            case "upgrade": // 升级
                upgrade();
                break;
            default:
                break;
        }
    }

    @Override
    public void receiveMessage(String message) {
        try {
            if (log.isDebugEnabled()) {
                log.debug("消息: {}", message);
            }
            // The context is created only if absent; the finally block removes it, so a pooled
            // thread never carries one message's data into the next.
            if (contextThreadLocal.get() == null) {
                contextThreadLocal.set(new SSDeviceProcessorContext());
            }
            processMsg(message);
        } catch (IOException e) {
            log.error("receiveMessage处理消息发生异常{}, {}", contextThreadLocal.get().getLatestMsg(), e.getLocalizedMessage());
        } finally {
            contextThreadLocal.remove();
            latch.countDown();
        }
    }

    /**
     * The database is written at most once per cache period per did. With a stored time of 1000
     * and a cache time of 600, now = 1500 gives 500, so nothing is written; now = 1700 gives 700 >
     * 600, so the map, deviceRepository and the database row are updated.
     */
    protected void updateActiveTime() {
        long now = System.currentTimeMillis() / 1000;
        String did = getDid();
// 首次出现或者已经超过缓存时间，则更新数据库
        if (!deviceActiveTime.containsKey(did) || (now - deviceActiveTime.getOrDefault(did,
                0L)) > getCacheTime()) {
            // The map entry is written before the storage calls, so a failing write is not retried
            // until the next period.
            deviceActiveTime.put(did, now);
            deviceRepository.updateTime(did);
            // 交给事务管理去处理
            ssDeviceService.updateDeviceTime(did, now);
            log.debug("update active time");
        } else {
            log.debug("no need update active time");
        }
    }

    public CountDownLatch getLatch() {
        return latch;
    }

    @Override
    public void event() {
        log.debug("event");
        // Events older than 900 seconds are dropped: with now = 10000 and create_time = 9000,
        // 10000 > 9900 so the event returns. A missing create_time defaults to 0 and is almost
        // always dropped.
        int now = DateUtils.getCurrentTimeSeconds().intValue();
        int eventTime = getData("create_time", 0);
        if (now > eventTime + 900) {
            log.debug("event time is out date {} {}", now, eventTime);
            return;
        }
        int eventType = getData("event_type", 0);
        if (eventType <= 0) {
            log.error("event type less than 0 {}", getLatestMsg());
            return;
        }
        // event_info is a JSON string nested inside the message and is parsed a second time. A
        // missing value gives an empty string, which the parser rejects, and the outer catch logs
        // it.
        String strEventInfo = getData("event_info", "");
        log.debug(strEventInfo);
        try {
            Map<String, Object> eventInfo = objectMapper.readValue(strEventInfo, HashMap.class);
            if (eventInfo == null) {
                log.error("无法转换为HashMap, 原始信息 = {}, eventInfo={}", getLatestMsg(), strEventInfo);
                return;
            }
            beforeUserEventProcess(eventType, eventTime, eventInfo);
            // 对该设备最近绑定的最多5个用户逐一处理事件
            Page<UserDevice> userDevicePage = userDeviceRepository.findAllByDidEquals(
                    contextThreadLocal.get().getDid(), PageRequest.of(0, 5, Sort.by(Sort.Direction.DESC, "id")));
            // An extra field that is empty or fails to parse gives an empty map, so the hook
            // always receives a non-null map.
            userDevicePage.forEach(userDevice -> {
                String extra = userDevice.getExtra();
                Map<String, Object> extraMap = null;
                try {
                    if (!StringUtils.isEmpty(extra)) {
                        extraMap = objectMapper.readValue(extra, HashMap.class);
                    }
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                } finally {
                    if (extraMap == null) {
                        extraMap = new HashMap<>();
                    }
                }
                userEventProcess(eventType, userDevice, extraMap, eventInfo);
                // The map is cleared once the hook returns, so a hook that keeps a reference to it
                // later sees it empty; eventInfo is cleared the same way after every user has been
                // handled.
                extraMap.clear();
            });
            eventInfo.clear();
        } catch (JsonProcessingException e) {
            log.error("Event {}", e.getLocalizedMessage());
        }
    }

    /**
     * 设置语言
     *
     * @param deviceType
     */
    protected void initLanguage(String deviceType) {
        // LangUtils.currentDevice is a static field, so the value is shared across threads rather
        // than held per message.
        LangUtils.currentDevice = deviceType;
    }

    /**
     * 事件处理之前用
     *
     * @param eventType
     * @param eventTime
     * @param eventInfo
     */
    protected void beforeUserEventProcess(int eventType, int eventTime, Map<String, Object> eventInfo) {

    }

    protected void userEventProcess(int eventType, UserDevice userDevice, Map<String, Object> extraMap, Map<String, Object> eventInfo) {

    }

    /**
     * 登录
     */
    @Override
    public void login() {
        log.debug("login");
        // Without a client_id nothing is stored. Missing optional fields are passed as empty
        // strings, and SSDeviceServiceImpl.login skips empty values, so they do not overwrite
        // stored ones.
        String clientId = getData("client_id", "");
        if (StringUtils.isEmpty(clientId)) {
            return;
        }
        deviceRepository.setTcpClientIdBy(getDid(), clientId);
        log.debug("设置设备" + getDid() + "的通讯ID= " + clientId);
        String regAddr = getData("reg_addr", "");
        String ctrlPwd = getData("ctrl_pwd", "");
        String deviceType = getData("device_type", "");
        String version = getData("ver", "");
        String ip = getData("ip", "");
        ssDeviceService.login(getDid(), clientId, regAddr, ip, ctrlPwd, version, deviceType);
    }

    /**
     * 登出
     */
    @Override
    public void logout() {
        log.debug("logout");
        String clientId = getData("client_id", "");
        if (StringUtils.isEmpty(clientId)) {
            return;
        }
        // The service clears the stored id only when it matches this client_id, so a late logout
        // from an older connection leaves a newer login intact.
        ssDeviceService.logout(getDid(), clientId);
    }

    /**
     * 心跳
     */
    @Override
    public void hb() {
        log.debug("hb");
        String did = getDid();
        String clientId = getData("client_id", "");
        if (StringUtils.isEmpty(clientId) || StringUtils.isEmpty(did)) {
            return;
        }
        // Only the did-to-client-id mapping is refreshed here; the active time has already been
        // handled in processMsg.
        deviceRepository.setTcpClientIdBy(did, clientId);
    }

    /**
     * 更新设备实时信息
     */
    @Override
    public void ctrlInfo() {
        log.debug("ctrl info");
        Map<String, Object> info = (Map<String, Object>) contextThreadLocal.get().getDataMap().get("info");
        if (info == null) {
            return;
        }
        String strInfo = null;
        try {
            // _client_id is removed from the message's own map before serializing, so it is
            // neither forwarded nor stored.
            info.remove("_client_id");
            strInfo = objectMapper.writeValueAsString(info);
            // Forwarding here happens when sendCtrlInfo equals 1, while info() forwards when
            // sendInfo equals 0.
            if (mqSunsunProcessorConfig.getSendCtrlInfo() == 1) {
                log.debug("发送到中转通道");
                cachedThreadPool.execute(new SSNotify(tcpPoolClient, getDid(), strInfo));
            }
            // Serializing and parsing again gives updateDevice a separate map, not the map held in
            // the context.
            Map<String, Object> updateDevice = objectMapper.readValue(strInfo, HashMap.class);
            ssDeviceService.updateDevice(getDid(), updateDevice);
            updateDevice.clear();
        } catch (JsonProcessingException e) {
            log.error("更新设备信息JSON 解码 {} , {}, 异常{}", getLatestMsg(),strInfo,
                    e.getMessage());
        } catch (Exception e) {
            log.error("更新设备信息异常 {} {}", getLatestMsg(), e.getLocalizedMessage());
        }
    }

    /**
     * 部分更新设备实时信息
     */
    @Override
    public void infoPartial() {
        log.debug("infoPartial");
    }

    /**
     * 更新设备实时信息
     */

    @Override
    public void info() {
        log.debug("info");
        Map<String, Object> info = (Map<String, Object>) contextThreadLocal.get().getDataMap().get("info");
        if (info == null) {
            return;
        }
        String strInfo = null;
        try {
            info.remove("_client_id");
            strInfo = objectMapper.writeValueAsString(info);
            if (mqSunsunProcessorConfig.getSendInfo() == 0) {
                cachedThreadPool.execute(new SSNotify(tcpPoolClient, getDid(), strInfo));
            }
            Map<String, Object> updateDevice = objectMapper.readValue(strInfo, HashMap.class);
            ssDeviceService.updateDevice(getDid(), updateDevice);
        } catch (JsonProcessingException e) {
            log.error("更新设备信息JSON 解码 {} , {}, 异常{}", getLatestMsg(),strInfo,
                    e.getMessage());
        } catch (Exception e) {
            log.error("更新设备信息异常 {} {}", getLatestMsg(), e.getLocalizedMessage());
        }
    }

    /**
     * 升级信息
     */
    @Override
    public void upgrade() {
        log.debug("upgrade");
        // A message without state stores 999 as the device state.
        int state = getData("state", 999);
        long now = System.currentTimeMillis() / 1000;
        ssDeviceService.updateDeviceTime(getDid(), now, state);
    }

    public void push(int uid, String title, String content) {
        // Runs on the shared pool, so the caller does not wait for the push and never sees its
        // errors.
        cachedThreadPool.execute(new UmengNotify(uid, title, content));
    }

    class UmengNotify implements Runnable {
        private int uid;
        private String title;
        private String content;

        public UmengNotify(int uid, String title, String content) {
            this.uid = uid;
            this.title = title;
            this.content = content;
        }

        @Override
        public void run() {
            UMengPusher.sendAllApp(String.valueOf(uid), title, content);
        }
    }

    /**
     * Sends data for a did through GatewayClient on whichever thread executes it.
     */
    class Notify implements Runnable {
        private String did;
        private String data;

        public Notify(String did, String data) {
            this.did = did;
            this.data = data;
        }

        @Override
        public void run() {
            GatewayClient.send(did, data);
        }

    }

    /**
     * 推送信息到中转通道
     */
    class SSNotify implements Runnable {
        private String t = "110";
        private String did;
        private String data;
        private TcpPoolClient tcpPoolClient;

        /**
         * The envelope is built once, here. setData later replaces it without wrapping again.
         */
        public SSNotify(TcpPoolClient tcpPoolClient, String did, String data) {
            this.did = did;
            this.tcpPoolClient = tcpPoolClient;
            // data is inserted as raw JSON text, so it must already be valid JSON. did is escaped
            // as a JSON string.
            this.data = "{\"sn\":1,\"t\":\"102\", \"d\":" + data + ",\"group\":\""
                    + new String(JsonStringEncoder.getInstance().quoteAsString(did)) + "\"}";
        }

        @Override
        public void run() {
            try {
                // Jackson serializes this object through its getters, so the sent text has t, did
                // and data properties; data holds the envelope string, so it is embedded as an
                // escaped JSON string rather than as a nested object. getObjectMapper belongs to
                // the enclosing processor instance.
                String info = getObjectMapper().writeValueAsString(this);
                if (log.isDebugEnabled()) {
                    log.debug("发送设备信息 {}", info);
                }
                tcpPoolClient.talk(info);
            } catch (Exception e) {
                log.error("发送设备信息异常: {} {} {}", did, e.getClass(), e.getMessage());
            }
        }

        public String getT() {
            return t;
        }

        public String getDid() {
            return did;
        }

        public String getData() {
            return data;
        }

        public void setT(final String t) {
            this.t = t;
        }

        public void setDid(final String did) {
            this.did = did;
        }

        public void setData(final String data) {
            this.data = data;
        }
    }

    protected String formatDecimal(double n) {
        // String.format rounds to one decimal using the default locale, e.g. 3.14159 gives "3.1",
        // and the separator may be a comma in some locales.
        return String.format("%.1f", n);
    }

    protected String formatDecimal(double n, int decimalLength) {
        // decimalLength sets the number of digits after the point: 3.14159 with 2 gives "3.14".
        return String.format("%." + decimalLength + "f", n);
    }
}
