/*
 * Static helpers. One turns &-coded legacy text into Adventure components for sending. The other
 * normalizes message text for the cooldown and spam comparisons.
 */
package com.example.paperchatlimiter.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * 消息工具——颜色代码转换与消息规范化。
 */
public final class MessageUtil {

    private MessageUtil() {}

    /** 将 &amp; 颜色代码转换为 Adventure 组件 */
    public static Component colorize(String text) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }

    /**
     * 按开关规范化消息：转小写、去除首尾空白、去除字母/数字/空格以外的字符。
     */
    public static String normalize(String text, boolean ignoreCase, boolean trim, boolean ignoreSpecialChars) {
        String result = text;
        if (ignoreCase) result = result.toLowerCase();
        if (trim) result = result.trim();
        // The steps run in this order: lower-case, trim, then strip. Example: "HI! " with all
        // three switches on becomes "hi! ", then "hi!", then "hi". Inner spaces are kept.
        if (ignoreSpecialChars) result = result.replaceAll("[^\\p{L}\\p{N} ]", "");
        return result;
    }
}
