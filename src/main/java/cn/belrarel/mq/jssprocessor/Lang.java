/*
 * Builds localized notification texts by looking up templates in a static map, keyed by language
 * code plus a suffix, and filling their {:name} placeholders with String.replace. Each public
 * method first passes the language through validLang, so unrecognized codes fall back to zh-cn. A
 * key absent from the map yields an empty string, on which the replacements change nothing. The
 * map is filled once in the static initializer and only read afterwards.
 */
package cn.belrarel.mq.jssprocessor;

import java.util.HashMap;
import java.util.Map;

public class Lang {

    private static boolean isValidLang(String lang){
        // Matching is exact and case-sensitive, so "ZH-CN" falls back to zh-cn; a null lang throws
        // NullPointerException because equals is called on it.
        return lang.equals("zh-cn") || lang.equals("zh-tw") || lang.equals("en");
    }

    private static String validLang(String lang){
        if (isValidLang(lang)){
            return lang;
        }else{
            return "zh-cn";
        }
    }

    /**
     * Keys have the form "<lang>_<suffix>", for example "zh-tw_fgx_event_type_6".
     */
    private static Map<String, String> LANG = new HashMap<>();
    static {
        //通知标题、正文与温度报警
        LANG.put("zh-cn_title", "{:title}的通知");
        LANG.put("zh-cn_content", "{:content}的通知");
        LANG.put("zh-cn_temp_max", "高温报警,当前温度 {:temp}, 超过报警温度 {:temp_max}");
        LANG.put("zh-cn_temp_min", "低温报警,当前温度 {:temp}, 低于报警温度 {:temp_min}");

        LANG.put("zh-tw_title", "{:title}的通知");
        LANG.put("zh-tw_content", "{:content}的通知");
        LANG.put("zh-tw_temp_max", "高温报警,当前温度 {:temp}, 超过报警温度 {:temp_max}");
        LANG.put("zh-tw_temp_min", "低温报警,当前温度 {:temp}, 低于报警温度 {:temp_min}");

        //植物墙事件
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

    /**
     * 获取高温通知文本
     */
    public static String tempMax(String temp, String tempMax, String lang){
        lang = validLang(lang);
        // Example: tempMax("35", "30", "fr") uses the zh-cn template and gives "高温报警,当前温度 35,
        // 超过报警温度 30". A null temp becomes the text "null" through String.valueOf, while a null
        // tempMax throws from replace.
        return LANG.getOrDefault(lang+"_temp_max", "")
                .replace("{:temp}", String.valueOf(temp))
                .replace("{:temp_max}", tempMax);
    }

    /**
     * 获取低温通知文本
     */
    public static String tempMin(String temp, String tempMin, String lang){
        lang = validLang(lang);
        return LANG.getOrDefault(lang+"_temp_min", "")
                .replace("{:temp}", String.valueOf(temp))
                .replace("{:temp_min}", tempMin);
    }

    /**
     * 获取描述某个事件的文本，并替换其中的 {:key} 占位符
     */
    public static String eventType(int eventType, String lang, Map<String, String> replaceVal){
        lang = validLang(lang);
        String val = eventType(eventType, lang);
        // With a null map, the looked-up text is returned without any substitution.
        if (replaceVal != null){
            for (Map.Entry<String ,String> entry : replaceVal.entrySet()) {
                // Replacements run in the map's iteration order, so a value that itself contains a
                // placeholder may or may not be replaced later.
                val = val.replace("{:"+entry.getKey()+"}", entry.getValue());
            }
        }
        return val;
    }

    public static String eventType(int eventType, String lang){
        lang = validLang(lang);
        // Example: (1, "zh-cn") reads "zh-cn_fgx_event_type_1" and gives "灯光开启", while a type with
        // no entry, such as 3, gives "".
        return LANG.getOrDefault(lang+"_fgx_event_type_"+eventType, "");
    }

    /**
     * 获取事件通知的Title
     */
    public static String notifyTitle(String nickname, String lang){
        lang = validLang(lang);
        // Example: nickname "A" gives "A的通知".
        return LANG.getOrDefault(lang+"_title", "")
                .replace("{:title}", nickname);
    }

    /**
     * 获取事件通知的Content
     */
    public static String notifyContent(String content , String lang){
        lang = validLang(lang);
        return LANG.getOrDefault(lang+"_content", "")
                .replace("{:content}", content);
    }

}
