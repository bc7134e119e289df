/*
 * Pins the localized texts of LangUtils and of the older Lang. It covers known keys in zh-CN and
 * zh-TW, unknown languages falling back to zh-CN, empty text for missing keys, entries added at
 * run time, and {:name} placeholders filled from a map.
 */
package cn.belrarel.mq.jssprocessor;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LangUtilsTest {

    @Test
    void notificationTexts() {
        assertEquals("高温报警,当前温度 30, 超过报警温度 28", LangUtils.tempMax("30", "28", LangUtils.ZH_CN));
        assertEquals("低温报警,当前温度 10, 低于报警温度 12", LangUtils.tempMin("10", "12", LangUtils.ZH_TW));
        assertEquals("Tank的通知", LangUtils.notifyTitle("Tank", LangUtils.ZH_CN));
        assertEquals("水温的通知", LangUtils.notifyContent("水温", LangUtils.ZH_TW));
        assertEquals("温度过高", LangUtils.eventType(4, LangUtils.ZH_CN));
        assertEquals("灯光关闭", LangUtils.eventType(2, LangUtils.ZH_TW));
        assertEquals("浇水结束", LangUtils.eventType(7, LangUtils.ZH_TW, "fgx"));
    }

    @Test
    void unknownLanguagesFallBackToZhCnAndMissingKeysGiveEmptyText() {
        assertEquals("缺水故障", LangUtils.eventType(8, "fr"));
        // A known language without the key gives empty text instead of falling back to zh-CN.
        assertEquals("", LangUtils.eventType(8, LangUtils.En));
        assertEquals("", LangUtils.eventType(3, LangUtils.ZH_CN));
        assertEquals("", LangUtils.eventType(4, LangUtils.ZH_CN, "other"));
        assertEquals("", LangUtils.phMax("9", "8", LangUtils.ZH_CN));
        // getVal returns null for a missing key, while the typed helpers turn that into an empty
        // string.
        assertNull(LangUtils.getVal("fgx_event_type_4", "fr"));
    }

    @Test
    void addedEntriesAndPlaceholders() {
        // These additions change static tables that stay in place for later tests in the same JVM.
        LangUtils.addEn("ph_max", "pH {:ph} over {:ph_max}");
        LangUtils.addZhTW("ph_min", "pH {:ph} 低於 {:ph_min}");
        LangUtils.add("fgx_event_type_3", "{:t} degrees, {:t} again", LangUtils.En);
        assertEquals("pH 9 over 8", LangUtils.phMax("9", "8", LangUtils.En));
        assertEquals("pH 5 低於 6", LangUtils.phMin("5", "6", LangUtils.ZH_TW));
        // Every occurrence of a placeholder is replaced, not only the first.
        assertEquals("30 degrees, 30 again", LangUtils.eventType(3, LangUtils.En, Map.of("t", "30")));
        // A null map leaves the placeholders in the text unchanged.
        assertEquals("{:t} degrees, {:t} again", LangUtils.eventType(3, LangUtils.En, (Map<String, String>) null));
    }

    @Test
    void olderLangHasTheSameTexts() {
        assertEquals("高温报警,当前温度 30, 超过报警温度 28", Lang.tempMax("30", "28", "zh-tw"));
        assertEquals("低温报警,当前温度 10, 低于报警温度 12", Lang.tempMin("10", "12", "xx"));
        assertEquals("Tank的通知", Lang.notifyTitle("Tank", "zh-cn"));
        assertEquals("水温的通知", Lang.notifyContent("水温", "zh-cn"));
        assertEquals("缺水恢复", Lang.eventType(9, "zh-cn", Map.of("t", "30")));
        assertEquals("灯光关闭", Lang.eventType(2, "zh-cn"));
        assertEquals("", Lang.eventType(9, "en"));
    }
}
