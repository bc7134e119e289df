/*
 * Consumes device messages given as JSON strings: receiveMessage parses each into a map, stores it
 * with the raw text in a thread-local context, refreshes the device's activity time, then branches
 * on "type" to the heartbeat, event, login, logout, info and upgrade handlers. Every handler reads
 * the device id and fields through that thread-local context, so it only works on a thread where
 * receiveMessage has already set it. Event handling hands each of the newest user bindings to
 * overridable hooks. Push notifications and gateway forwarding run asynchronously on one static
 * cached thread pool shared by all instances.
 */
package cn.belrarel.mq.jssprocessor.processor;

import cn.belrarel.mq.jssprocessor.DateUtils;
import cn.belrarel.mq.jssprocessor.GatewayClient;
import cn.belrarel.mq.jssprocessor.LangUtils;
import cn.belrarel.mq.jssprocessor.SSDeviceProcessor;
import cn.belrarel.mq.jssprocessor.SSDeviceProcessorContext;
import cn.belrarel.mq.jssprocessor.SSDeviceService;
import cn.belrarel.mq.jssprocessor.UMengPusher;
import cn.belrarel.mq.jssprocessor.db2.entity.UserDevice;
import cn.belrarel.mq.jssprocessor.db2.repo.UserDeviceRepository;
import cn.belrarel.mq.jssprocessor.db2.service.DeviceTcpClientService;
import cn.belrarel.mq.jssprocessor.redis.DeviceRepository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.StringUtils;

public class SSDeviceProcessorImpl implements SSDeviceProcessor {
    private static final Logger log = LoggerFactory.getLogger(SSDeviceProcessorImpl.class);
    /**
     * Count of one, decremented in receiveMessage's finally block, so it opens after the first
     * message finishes (even a rejected one); later countdowns have no effect. Callers can wait on
     * it through getLatch.
     */
    private CountDownLatch latch = new CountDownLatch(1);
    /**
     * Static and shared by all instances: maps a device id to the epoch second at which its
     * activity time was last written, so updateActiveTime can skip repeated writes.
     */
    private static Map<String, Long> deviceActiveTime = new ConcurrentHashMap<>();
    private DeviceRepository deviceRepository;
    private UserDeviceRepository userDeviceRepository;
    private SSDeviceService ssDeviceService;
    private PlatformTransactionManager platformTransactionManager;
    private DefaultTransactionDefinition def;
    private DeviceTcpClientService deviceTcpClientService;
    private ObjectMapper objectMapper;

    /**
     * Base version returns false, so info() only updates the device record; a subclass returning
     * true also forwards the info JSON to GatewayClient on the pool.
     */
    public Boolean isSendToGatewayClient() {
        return false;
    }

    public SSDeviceProcessorImpl(DeviceTcpClientService deviceTcpClientService,
                                 PlatformTransactionManager db1PlatformTransactionManager,
                                 SSDeviceService ssDeviceService,
                                 UserDeviceRepository userDeviceRepository,
                                 DeviceRepository deviceRepository) {
        this.deviceRepository = deviceRepository;
        this.userDeviceRepository = userDeviceRepository;
        this.ssDeviceService = ssDeviceService;
        this.platformTransactionManager = db1PlatformTransactionManager;
        this.deviceTcpClientService = deviceTcpClientService;
        objectMapper = new ObjectMapper();

        // Named after the runtime class, with a 10-second timeout and read-committed isolation;
        // REQUIRES_NEW makes newTransaction suspend any surrounding transaction and start an
        // independent one.
        def = new DefaultTransactionDefinition();
        def.setName(getClass().getName());
        def.setTimeout(10);
        // 可以通过DefaultTransactionDefinition设置 隔离级别 和 事务传播行为
        def.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    /**
     * Unbounded cached pool holding push and gateway tasks; it is static, so shutdownExecutors
     * stops it for every instance.
     */
    public static ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    /**
     * Rejects new tasks, waits up to 800 ms for running ones, then interrupts whatever is left; an
     * interrupt during the wait also forces the immediate shutdown.
     */
    public static void shutdownExecutors() {
        if (cachedThreadPool != null) {
            try {
                cachedThreadPool.shutdown();
                if (!cachedThreadPool.awaitTermination(800, TimeUnit.MILLISECONDS)) {
                    cachedThreadPool.shutdownNow();
                }
            } catch (InterruptedException e) {
                if (cachedThreadPool != null) {
                    cachedThreadPool.shutdownNow();
                }
            }
        }
    }


    /**
     * The returned status must be committed or rolled back by the caller through the same
     * transaction manager.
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

    public DeviceTcpClientService getDeviceTcpClientService() {
        return deviceTcpClientService;
    }

    public DeviceRepository getDeviceRepository() {
        return deviceRepository;
    }

    public UserDeviceRepository getUserDeviceRepository() {
        return userDeviceRepository;
    }

    /**
     * Reads the context set by receiveMessage on the current thread; on a thread without one,
     * get() returns null and this throws NullPointerException.
     */
    public String getDid() {
        return contextThreadLocal.get().getDid();
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    /**
     * Static, so all instances share it, but each thread sees only the context of the message it
     * most recently received.
     */
    protected static ThreadLocal<SSDeviceProcessorContext> contextThreadLocal = new ThreadLocal<>();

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
     * 600 seconds: the window in which further activity from a device is not written again;
     * subclasses may override it.
     */
    public int getCacheTime() {
        return 10 * 60;
    }

    @Override
    public void receiveMessage(String message) {
        try {
            if (log.isDebugEnabled()) {
                log.debug("消息: {}", message);
            }
            // Invalid JSON throws a JsonProcessingException, an IOException subclass caught below,
            // so one bad message is logged and skipped.
            Map<String, Object> dataMap = objectMapper.readValue(message, HashMap.class);
            if (dataMap == null || dataMap.isEmpty()) {
                log.debug("json string convert to map failed!");
                return;
            }

            // Both keys are required; a message missing either returns before any context is set
            // or any handler runs.
            if (!dataMap.containsKey("type") || !dataMap.containsKey("did")) {
                log.debug("data lack type or did!");
                return;
            }
            // The value is converted with String.valueOf, so a numeric type becomes its decimal
            // text and falls to the default branch.
            String type = String.valueOf(dataMap.getOrDefault("type", ""));

            SSDeviceProcessorContext context = new SSDeviceProcessorContext();
            context.setDataMap(dataMap);
            context.setLatestMsg(message);
            // Must come before updateActiveTime and the handlers, since they all read did and data
            // from this context.
            contextThreadLocal.set(context);

            if (log.isDebugEnabled()) {
                log.debug("消息类型: {}", type);
            }
            // Runs for every message that has type and did, including unknown types and
            // heartbeats.
            updateActiveTime();
            switch (type) {
                case "hb":
                    hb();
                    break;
                case "event":
                    event();
                    break;
                case "login":
                    login();
                    break;
                case "logout":
                    logout();
                    break;
                case "ctrl_info":
                case "info":
                    info();
                    break;
                case "upgrade":
                    upgrade();
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            log.error("receiveMessage处理消息发生异常{}, {}", message, e.getLocalizedMessage());
        } finally {
            // Runs on every path, including the early returns, so a waiter on the latch is always
            // released.
            latch.countDown();
        }
    }


    /**
     * Example with the 600-second window: stored 1000, now 1500, difference 500 is within the
     * window, so nothing is written; now 1700, difference 700, so 1700 is stored and both the
     * device repository and the service are updated. A device not yet in the map is always
     * written.
     */
    protected synchronized void updateActiveTime() {
        long now = System.currentTimeMillis() / 1000;
        String did = getDid();
        if (deviceActiveTime.containsKey(did)
                && (now - deviceActiveTime.getOrDefault(did, 0L)) <= getCacheTime()) {
            // 缓存时间内不重复更新活动时间
            log.debug("no need update active time");
        } else {
            deviceActiveTime.put(did, now);
            deviceRepository.updateTime(did);
            ssDeviceService.updateDeviceTime(did, now);
            log.debug("update active time");
        }
    }

    public CountDownLatch getLatch() {
        return latch;
    }

    @Override
    public void event() {
        log.debug("event");
        // create_time is epoch seconds; e.g. now 10000 and create_time 9000 gives 10000 > 9900, so
        // the event is dropped. A missing create_time defaults to 0 and is therefore dropped too.
        int now = DateUtils.getCurrentTimeSeconds().intValue();
        int eventTime = getData("create_time", 0);
        if (now > eventTime + 900) {
            // 如果事件的时间比当前时间还早15分钟, 则认为是过期事件, 不予关注。
            log.debug("event time is out date");
            return;
        }

        // A missing event_type defaults to 0 and is rejected here along with negative values.
        int eventType = getData("event_type", 0);
        if (eventType <= 0) {
            log.error("event type less than 0 {}", getLatestMsg());
            return;
        }


        // event_info is a JSON string nested inside the message, so it is parsed again on its own;
        // a parse failure is caught at the end of the method and logged.
        String strEventInfo = getData("event_info", "");
        log.debug(strEventInfo);

        try {
            Map<String, Object> eventInfo = objectMapper.readValue(strEventInfo, HashMap.class);
            if (eventInfo == null) {
                log.error("无法转换为HashMap, 原始信息 = {}, eventInfo={}", getLatestMsg(), strEventInfo);
                return;
            }

            // Called once per event, before any binding is handled; the base hook does nothing.
            beforeUserEventProcess(eventType, eventTime, eventInfo);
            // Only the first page is read: at most five bindings for this device, newest id first,
            // receive the event.
            Page<UserDevice> userDevicePage = userDeviceRepository.findAllByDidEquals(contextThreadLocal.get().getDid(),
                    PageRequest.of(0, 5, Sort.by(Sort.Direction.DESC, "id")));
            // A binding's extra JSON is parsed into a map; when it is empty or unparseable the
            // hook receives an empty map, never null.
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
            });
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            log.error(e.getLocalizedMessage());
        }
    }

    /**
     * Writes a static field of LangUtils, so the value is shared by every thread and instance.
     */
    protected void initLanguage(String deviceType) {
        LangUtils.currentDevice = deviceType;
    }

    /**
     * 在处理用户事件之前调用
     *
     * @param eventType
     * @param eventTime
     * @param eventInfo
     */
    protected void beforeUserEventProcess(int eventType, int eventTime, Map<String, Object> eventInfo) {

    }

    /**
     * 处理用户事件
     *
     * @param eventType
     * @param userDevice
     * @param extraMap
     * @param eventInfo
     */
    protected void userEventProcess(int eventType, UserDevice userDevice,
                                    Map<String, Object> extraMap, Map<String, Object> eventInfo) {
    }

    @Override
    public void login() {
        log.debug("login");
        // A login without client_id is ignored; otherwise the connection id is stored for the
        // device and a connection row is inserted with reg_addr, which defaults to an empty
        // string.
        String clientId = getData("client_id", "");
        if (StringUtils.isEmpty(clientId)) {
            return;
        }
        deviceRepository.setTcpClientIdBy(getDid(), clientId);
        log.debug("设置设备" + getDid() + "的通讯ID= " + clientId);
        String regAddr = getData("reg_addr", "");
        deviceTcpClientService.insert(getDid(), regAddr, clientId);
    }

    @Override
    public void logout() {
        log.debug("logout");
        // Like login, a logout without client_id is ignored; otherwise both the service and the
        // connection repository receive the device id and client id.
        String clientId = getData("client_id", "");
        if (StringUtils.isEmpty(clientId)) {
            return;
        }
        ssDeviceService.logout(getDid(), clientId);
        deviceTcpClientService.getDeviceTcpClientRepository().updateByDidAndTcpClientId(getDid(), clientId);

    }

    @Override
    public void hb() {
        log.debug("hb");
    }


    @Override
    public void info() {
        log.debug("info");

        // info must arrive as a nested JSON object; when it is absent nothing is updated.
        Map<String, Object> info = (Map<String, Object>) contextThreadLocal.get().getDataMap().get("info");
        if (info == null) {
            return;
        }
        String strInfo = null;
        try {
            // Writing out and reading back yields both a new HashMap for the update and the JSON
            // text that Notify forwards.
            strInfo = objectMapper.writeValueAsString(info);

            Map<String, Object> updateDevice = objectMapper.readValue(strInfo, HashMap.class);
            ssDeviceService.updateDevice(getDid(), updateDevice);
            if (isSendToGatewayClient()) {
                cachedThreadPool.execute(new Notify(getDid(), strInfo));
            }

        } catch (JsonProcessingException e) {
            log.error("更新设备信息JSON 解码 {} , {}, 异常{}", getLatestMsg(), strInfo, e.getMessage());
        } catch (Exception e) {
            log.error("更新设备信息异常 {} {}", getLatestMsg(), e.getLocalizedMessage());
        }

    }

    /**
     * receiveMessage sends ctrl_info straight to info(); this method gives the same behaviour to
     * direct callers.
     */
    @Override
    public void ctrlInfo() {
        info();
    }

    @Override
    public void infoPartial() {
        log.debug("infoPartial");
    }

    @Override
    public void upgrade() {
        log.debug("upgrade");
        // A missing state defaults to 999 and is stored together with the current epoch second.
        int state = getData("state", 999);
        long now = System.currentTimeMillis() / 1000;
        ssDeviceService.updateDeviceTime(getDid(), now, state);
    }

    /**
     * Returns at once; the push runs later on the shared pool.
     */
    public void push(int uid, String title, String content) {
        cachedThreadPool.execute(new UmengNotify(uid, title, content));
    }

    /**
     * Task that sends the title and content through UMengPusher to every app, with the uid passed
     * as a string.
     */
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
     * Rounds to one decimal, e.g. 3.14159 gives "3.1"; String.format uses the default locale, so
     * the decimal separator can vary.
     */
    protected String formatDecimal(double n) {
        return String.format("%.1f", n);
    }

    /**
     * The precision is spliced into the format pattern, e.g. 3.14159 with 2 gives "3.14".
     */
    protected String formatDecimal(double n, int decimalLength) {
        return String.format("%." + decimalLength + "f", n);
    }

    /**
     * Task that forwards the device id and its info JSON to GatewayClient; only queued when
     * isSendToGatewayClient returns true.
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
}
