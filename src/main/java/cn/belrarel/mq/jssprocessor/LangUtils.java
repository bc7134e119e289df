/*
 * Keeps a static table of localized message templates keyed by language plus message key, and
 * fills {:name} placeholders in them. Lookups join language and key with an underscore, so zh-cn
 * and title resolve to zh-cn_title; the add methods write into the same table at runtime. Most
 * getters first turn an unrecognized language into zh-cn and fall back to an empty string when no
 * template exists, so a missing entry yields blank text rather than null.
 */
package cn.belrarel.mq.jssprocessor;

import java.util.HashMap;
import java.util.Map;

public class LangUtils {
    private static Map<String, String> LANG = new HashMap<>();

    public static final String ZH_CN = "zh-cn";
    public static final String En = "en";
    public static final String ZH_TW = "zh-tw";

    /**
     * Device prefix used by the two-argument eventType; it is public and mutable, so changing it
     * switches which device's event names all later calls resolve.
     */
    public static String currentDevice = "fgx";


    static {
        LANG.put("zh-cn_title", "{:title}的通知");
        LANG.put("zh-cn_content", "{:content}的通知");

        LANG.put("zh-cn_temp_max", "高温报警,当前温度 {:temp}, 超过报警温度 {:temp_max}");
        LANG.put("zh-cn_temp_min", "低温报警,当前温度 {:temp}, 低于报警温度 {:temp_min}");

        LANG.put("zh-tw_title", "{:title}的通知");
        LANG.put("zh-tw_content", "{:content}的通知");

        LANG.put("zh-tw_temp_max", "高温报警,当前温度 {:temp}, 超过报警温度 {:temp_max}");
        LANG.put("zh-tw_temp_min", "低温报警,当前温度 {:temp}, 低于报警温度 {:temp_min}");

        LANG.put("zh-cn_fgx", "迷你植物墙");
        LANG.put("zh-cn_fgx_event_type_1", "灯光开启");
        LANG.put("zh-cn_fgx_event_type_2", "灯光关闭");
        LANG.put("zh-cn_fgx_event_type_4", "温度过高");
        LANG.put("zh-cn_fgx_event_type_5", "温度过低");
        LANG.put("zh-cn_fgx_event_type_6", "浇水启动");
        LANG.put("zh-cn_fgx_event_type_7", "浇水结束");
        LANG.put("zh-cn_fgx_event_type_8", "缺水故障");
        LANG.put("zh-cn_fgx_event_type_9", "缺水恢复");

        LANG.put("zh-tw_fgx", "迷你植物墙");
        LANG.put("zh-tw_fgx_event_type_1", "灯光开启");
        LANG.put("zh-tw_fgx_event_type_2", "灯光关闭");
        LANG.put("zh-tw_fgx_event_type_4", "温度过高");
        LANG.put("zh-tw_fgx_event_type_5", "温度过低");
        LANG.put("zh-tw_fgx_event_type_6", "浇水启动");
        LANG.put("zh-tw_fgx_event_type_7", "浇水结束");
        LANG.put("zh-tw_fgx_event_type_8", "缺水故障");
        LANG.put("zh-tw_fgx_event_type_9", "缺水恢复");

    }



    public static void addZhCN(String key, String val){
        add(key, val, ZH_CN);
    }

    public static void addEn(String key, String val){
        add(key, val, En);
    }

    public static void addZhTW(String key, String val){
        add(key, val, ZH_TW);
    }

    public static void add(String key, String val, String lang){
        // Overwrites any existing entry for the same language and key; the language is not checked
        // here.
        LANG.put(lang + "_" + key, val);
    }


    public static String getVal(String key, String lang){
        // Unlike the other getters, this uses the language as given and returns null for a missing
        // entry.
        return LANG.get(lang + "_" + key);
    }

    private static boolean isValidLang(String lang){
        // A null lang throws NullPointerException here, because equals is called on it.
        return lang.equals(ZH_CN) || lang.equals(ZH_TW) || lang.equals(En);
    }

    private static String validLang(String lang){
        if(isValidLang(lang)){
            return lang;
        }else{
            return ZH_CN;
        }
    }

    public static String phMax(String ph, String phMax, String lang){
        lang = validLang(lang);
        // With no <lang>_ph_max entry the template is empty, so the result is an empty string; a
        // null phMax makes replace throw NullPointerException.
        return LANG.getOrDefault(lang + "_ph_max", "").replace("{:ph}", String.valueOf(ph)).replace("{:ph_max}", phMax);
    }

    public static String phMin(String ph, String phMin, String lang){
        lang = validLang(lang);
        return LANG.getOrDefault(lang + "_ph_min", "").replace("{:ph}", String.valueOf(ph)).replace("{:ph_min}", phMin);
    }

    public static String tempMax(String temp, String tempMax, String lang){
        lang = validLang(lang);
        // Example: tempMax("30", "28", "fr") falls back to zh-cn and fills {:temp} with 30 and
        // {:temp_max} with 28.
        return LANG.getOrDefault(lang + "_temp_max", "").replace("{:temp}", String.valueOf(temp)).replace("{:temp_max}", tempMax);
    }

    public static String tempMin(String temp, String tempMin, String lang){
        lang = validLang(lang);
        return LANG.getOrDefault(lang + "_temp_min", "").replace("{:temp}", String.valueOf(temp)).replace("{:temp_min}", tempMin);
    }

    public static String eventType(int type, String lang, Map<String, String> replaceVal){
        lang = validLang(lang);

        // Placeholders in the resolved name are then replaced once per map entry, in the map's
        // iteration order; a null map leaves the name as it is.
        String val = eventType(type, lang);

        if(replaceVal != null){
            for(Map.Entry<String, String> entry : replaceVal.entrySet()){
                val = val.replace("{:" + entry.getKey() + "}", entry.getValue());
            }
        }

        return val;
    }

    public static String eventType(int type, String lang){
        lang = validLang(lang);
        // Example: type 6 with lang "fr" becomes zh-cn and looks up zh-cn_fgx_event_type_6 while
        // currentDevice is fgx.
        return LANG.getOrDefault(lang + "_" + currentDevice + "_event_type_" + type, "");
    }

    public static String eventType(int type, String lang, String deviceType){
        lang = validLang(lang);
        return LANG.getOrDefault(lang + "_" + deviceType + "_event_type_" + type, "");
    }

    public static String notifyTitle(String deviceName, String lang){
        lang = validLang(lang);
        return LANG.getOrDefault(lang + "_title", "").replace("{:title}", deviceName);
    }

    public static String notifyContent(String content, String lang){
        lang = validLang(lang);
        return LANG.getOrDefault(lang + "_content", "").replace("{:content}", content);
    }
}
