package com.example.paperchatlimiter.manager;

import java.util.Collections;
import java.util.List;

/**
 * 关键词条目——关键词配置的不可变数据类。
 *
 * <p>每个 keyword-filter.keywords 列表下的一项配置映射为此对象。
 * 支持 per-keyword 的匹配方式、执行动作、自定义消息等配置。
 */
public record KeywordEntry(
        String word,
        String matchMode,
        boolean ignoreCase,
        String action,
        String actionDisplay,
        String kickMessage,
        String banReason,
        String banMessage,
        Long banDuration,
        long duration,
        String muteMessage,
        String warnMessage,
        List<String> commands) {

    // ========== 匹配方式 ==========

    /**
     * Match modes are uppercase strings; ConfigManager's global default is MATCH_CONTAINS.
     */
    public static final String MATCH_CONTAINS = "CONTAINS";
    public static final String MATCH_EQUALS = "EQUALS";
    public static final String MATCH_STARTS_WITH = "STARTS_WITH";
    public static final String MATCH_REGEX = "REGEX";

    // ========== 动作类型 ==========

    /**
     * Actions are lowercase strings; ConfigManager's default is ACTION_NONE.
     */
    public static final String ACTION_KICK = "kick";
    public static final String ACTION_BAN = "ban";
    public static final String ACTION_MUTE = "mute";
    public static final String ACTION_WARN = "warn";
    public static final String ACTION_COMMAND = "command";
    public static final String ACTION_NONE = "none";

    /**
     * 获取自定义命令列表（保证非 null）。
     */
    public List<String> commands() {
        // A null list is replaced by an empty list, so callers can iterate without a null check.
        return commands != null ? commands : Collections.emptyList();
    }

    /**
     * 获取匹配方式（保证非 null，默认 CONTAINS）。
     */
    public String matchMode() {
        // A null match mode reads as CONTAINS.
        return matchMode != null ? matchMode : MATCH_CONTAINS;
    }
}
