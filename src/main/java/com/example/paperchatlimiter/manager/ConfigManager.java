/*
 * Loads the plugin's YAML configuration into typed fields, clamps out-of-range numbers, and
 * exposes the values through getters. The constructor creates a LangManager and calls reload().
 * reload() re-reads the file from disk, fills in defaults, then runs each section loader in a
 * fixed order, starting with the language. Keyword rules are parsed from a list of maps into
 * KeywordEntry records, and per-entry values fall back to the global keyword-filter settings. The
 * add and remove methods edit that in-memory list and write it straight back to the file.
 * getMessage prefers strings from the config's messages section over the language file.
 */
package com.example.paperchatlimiter.manager;

import com.example.paperchatlimiter.PaperChatLimiter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * 配置管理器——负责读取、缓存和提供所有配置项。
 * 配置文件中 messages 区段的自定义消息会覆盖语言文件中的消息。
 */
public class ConfigManager {

    /**
     * Owning plugin; used to reload, read and save its config file.
     */
    private final PaperChatLimiter plugin;
    /**
     * Created once in the constructor and re-pointed at a language code on every reload.
     */
    private final LangManager langManager;
    /**
     * Replaced on each reload; saveKeywordConfig writes into this same object before saving.
     */
    private FileConfiguration config;

    // 当前语言代码
    private String langCode;
    // 冷却区配置
    private int cooldownSeconds;
    /**
     * Default 3 seconds; negative values are raised to 0.
     */
    private int duplicateCooldownSeconds;
    private boolean showCooldownMessage;
    // 刷屏检测配置
    private int spamThreshold;
    /**
     * At least 1 second; 0 or negative becomes 1.
     */
    private int duplicateWindowSeconds;
    private boolean spamIgnoreCase;
    private boolean spamTrimMessage;
    private boolean spamIgnoreSpecialChars;
    // 禁言区域配置
    private int muteDurationSeconds;
    private boolean warnBeforeMute;
    private int warnCount;
    private int warnCooldownSeconds;
    // 累进禁言配置
    private boolean escalationEnabled;
    /**
     * Never below 1.0 after loading, so a configured 0.5 is read as 1.0.
     */
    private double escalationFactor;
    /**
     * Seconds, default 86400; negative values become 0.
     */
    private long escalationMaxDuration;
    // 离线持久化
    private boolean persistOffline;
    // 违规等级系统
    private boolean vlEnabled;
    private int vlIncreasePerViolation;
    private int vlMax;
    private int vlDecayInterval;
    private int vlDecayAmount;
    private int vlDecayMinVL;
    /**
     * Raw maps from vl.actions, passed on as read with no validation here.
     */
    private List<Map<?, ?>> vlActions;
    // 自定义禁言命令
    private String muteCustomCommand;
    // 关键词过滤配置
    private boolean keywordFilterEnabled;
    private String keywordFilterMatchMode;
    private boolean keywordFilterIgnoreCase;
    private boolean keywordFilterStripInvisible;
    private boolean keywordFilterStripSeparators;
    private boolean keywordFilterNormalizeLookalikes;
    /**
     * Rebuilt as a fresh mutable list on each reload; getKeywords hands out this same list.
     */
    private List<KeywordEntry> keywords;
    private String bypassKeyword;
    // 消息长度限制配置
    private boolean messageLengthEnabled;
    private int messageLengthMaxChars;
    private String messageLengthAction;
    /**
     * Seconds from parseDurationString, so -1 means permanent.
     */
    private long messageLengthDuration;
    private List<String> messageLengthCommands;
    // 跳过权限
    private boolean bypassEnabled;
    private String bypassCooldown;
    private String bypassSpam;
    private String bypassMute;
    private boolean logToConsole;
    private boolean notifyAdmins;
    private String adminPrefix;
    // 配置文件中的自定义消息覆盖（优先级高于 langManager）
    private final Map<String, String> configOverrides = new HashMap<>();
    // 命令配置
    private String mainCommand;
    private List<String> commandAliases;

    /**
     * Every field is populated before the constructor returns, because reload runs at its end.
     */
    public ConfigManager(PaperChatLimiter plugin) {
        this.plugin = plugin;
        this.langManager = new LangManager(plugin);
        reload();
    }

    // ========== 加载/重载 ==========

    /**
     * 从磁盘重新加载配置文件并刷新所有缓存值。
     */
    public void reload() {
        // Re-read the file first. getConfig is called after it because reloadConfig swaps in a new
        // configuration object.
        plugin.reloadConfig();
        this.config = plugin.getConfig();
        // 补齐新配置项的默认值（引用的是 JAR 内置资源）
        config.options().copyDefaults(true);
        // Writes config.yml from the bundled resource only when the file does not yet exist on
        // disk.
        plugin.saveDefaultConfig();
        // The language loads first; the other loaders only read the config.
        loadLang();
        loadCooldown();
        loadSpam();
        loadMute();
        loadEscalation();
        loadVL();
        loadKeywordFilter();
        loadMessageLength();
        loadBypass();
        loadNotification();
        loadConfigOverrides();
        loadCommands();
    }

    // ========== 各区块加载 ==========

    private void loadLang() {
        this.langCode = config.getString("lang", "zh_cn");
        // A blank value such as "  " also falls back to zh_cn.
        if (langCode == null || langCode.isBlank()) langCode = "zh_cn";
        langManager.reload(langCode);
    }

    private void loadCooldown() {
        this.cooldownSeconds = config.getInt("cooldown.seconds", 1);
        // Negative cooldowns are treated as 0, e.g. -5 becomes 0.
        if (cooldownSeconds < 0) cooldownSeconds = 0;

        this.duplicateCooldownSeconds = config.getInt("cooldown.duplicate-seconds", 3);
        if (duplicateCooldownSeconds < 0) duplicateCooldownSeconds = 0;

        this.showCooldownMessage = config.getBoolean("cooldown.show-cooldown-message", true);
    }

    private void loadSpam() {
        this.spamThreshold = config.getInt("spam.same-message-threshold", 3);
        // A threshold below 1 becomes 1, so the minimum is one identical message.
        if (spamThreshold < 1) spamThreshold = 1;

        this.duplicateWindowSeconds = config.getInt("spam.duplicate-window-seconds", 60);
        if (duplicateWindowSeconds < 1) duplicateWindowSeconds = 1;

        this.spamIgnoreCase = config.getBoolean("spam.ignore-case", true);
        this.spamTrimMessage = config.getBoolean("spam.trim-message", true);
        this.spamIgnoreSpecialChars = config.getBoolean("spam.ignore-special-chars", false);
    }

    private void loadMute() {
        // Read as given, with no lower bound applied here.
        this.muteDurationSeconds = config.getInt("mute.duration-seconds", 300);

        this.warnBeforeMute = config.getBoolean("mute.warn-before-mute", true);

        this.warnCount = config.getInt("mute.warn-count", 2);
        // Negative warning counts become 0.
        if (warnCount < 0) warnCount = 0;

        this.warnCooldownSeconds = config.getInt("mute.warn-cooldown-seconds", 1);

        this.persistOffline = config.getBoolean("mute.persist-offline", true);

        // An empty string is the default when no custom mute command is set.
        this.muteCustomCommand = config.getString("mute.custom-command", "");
    }

    private void loadEscalation() {
        this.escalationEnabled = config.getBoolean("mute.escalation.enabled", true);

        this.escalationFactor = config.getDouble("mute.escalation.factor", 2.0);
        // Factors below 1.0 are raised to 1.0, e.g. 0.5 becomes 1.0.
        if (escalationFactor < 1.0) escalationFactor = 1.0;

        this.escalationMaxDuration = config.getLong("mute.escalation.max-duration-seconds", 86400L);
        if (escalationMaxDuration < 0) escalationMaxDuration = 0;
    }

    private void loadBypass() {
        this.bypassEnabled = config.getBoolean("bypass.enabled", false);
        // Permission node strings; whether they are checked is controlled separately by
        // bypassEnabled.
        this.bypassCooldown = config.getString("bypass.permissions.cooldown", "chatlimiter.bypass.cooldown");
        this.bypassSpam = config.getString("bypass.permissions.spam", "chatlimiter.bypass.spam");
        this.bypassMute = config.getString("bypass.permissions.mute", "chatlimiter.bypass.mute");
        this.bypassKeyword = config.getString("bypass.permissions.keyword", "chatlimiter.bypass.keyword");
    }

    private void loadNotification() {
        this.logToConsole = config.getBoolean("notification.log-to-console", true);
        this.notifyAdmins = config.getBoolean("notification.notify-admins", true);
        this.adminPrefix = config.getString("notification.admin-prefix", "&7[&cChatLimiter&7] &r");
    }

    // ========== 违规等级与关键词过滤 ==========

    private void loadVL() {
        this.vlEnabled = config.getBoolean("vl.enabled", true);
        this.vlIncreasePerViolation = config.getInt("vl.increase-per-violation", 5);
        if (vlIncreasePerViolation < 1) vlIncreasePerViolation = 1;
        this.vlMax = config.getInt("vl.max-vl", 100);
        if (vlMax < 1) vlMax = 1;
        this.vlDecayInterval = config.getInt("vl.decay.interval-seconds", 30);
        if (vlDecayInterval < 1) vlDecayInterval = 1;
        this.vlDecayAmount = config.getInt("vl.decay.amount", 1);
        if (vlDecayAmount < 1) vlDecayAmount = 1;
        this.vlDecayMinVL = config.getInt("vl.decay.min-vl", 1);
        if (vlDecayMinVL < 0) vlDecayMinVL = 0;
        // Returns an empty list when vl.actions is missing.
        this.vlActions = config.getMapList("vl.actions");
    }

    private void loadKeywordFilter() {
        this.keywordFilterEnabled = config.getBoolean("keyword-filter.enabled", true);
        // Global match mode, used as the fallback for each keyword entry and for keywords added by
        // command.
        this.keywordFilterMatchMode = config.getString("keyword-filter.match-mode", KeywordEntry.MATCH_CONTAINS);
        this.keywordFilterIgnoreCase = config.getBoolean("keyword-filter.ignore-case", true);
        this.keywordFilterStripInvisible = config.getBoolean("keyword-filter.strip-invisible", true);
        this.keywordFilterStripSeparators = config.getBoolean("keyword-filter.strip-separators", true);
        this.keywordFilterNormalizeLookalikes = config.getBoolean("keyword-filter.normalize-lookalikes", true);

        // 解析词条列表
        List<Map<?, ?>> rawKeywords = config.getMapList("keyword-filter.keywords");
        // A new list replaces the old one, so keywords deleted from the file disappear after
        // reload.
        this.keywords = new ArrayList<>();
        for (Map<?, ?> raw : rawKeywords) {
            String word = getMapString(raw, "word");
            // Entries whose word is missing, blank or not a string are skipped; for example, word:
            // 123 reads as null here.
            if (word == null || word.isBlank()) continue;

            // A per-entry match mode overrides the global one; a non-string value falls back to
            // it.
            String matchMode = getMapString(raw, "match-mode", keywordFilterMatchMode);
            // Any value is turned into text before parsing, so true or "TRUE" gives true, while
            // "yes" or 1 gives false.
            boolean ignoreCase = raw.containsKey("ignore-case")
                    ? Boolean.parseBoolean(String.valueOf(raw.get("ignore-case")))
                    : keywordFilterIgnoreCase;
            // The action defaults to none when it is absent or not a string.
            String action = getMapString(raw, "action", KeywordEntry.ACTION_NONE);
            String actionDisplay = getMapString(raw, "action-display", null);
            String kickMessage = getMapString(raw, "kick-message", null);
            String banReason = getMapString(raw, "ban-reason", null);
            String banMessage = getMapString(raw, "ban-message", null);
            // Null when the key is absent, which keeps "no ban duration" separate from a permanent
            // one (-1).
            Long banDuration = parseMapNullableDuration(raw, "ban-duration");
            // Falls back to 300 when the key is missing, neither a string nor a number, or
            // unparseable. A number is read as that many seconds.
            long duration = parseMapDuration(raw, "duration", 300);
            String muteMessage = getMapString(raw, "mute-message", null);
            String warnMessage = getMapString(raw, "warn-message", null);
            // Accepts either a YAML list or a single string.
            List<String> commands = getMapStringList(raw, "commands");

            keywords.add(new KeywordEntry(word, matchMode, ignoreCase, action,
                    actionDisplay, kickMessage, banReason, banMessage, banDuration,
                    duration, muteMessage, warnMessage, commands));
        }
    }

    /**
     * Only String values are returned; numbers, booleans and lists give the default.
     */
    private String getMapString(Map<?, ?> map, String key, String def) {
        Object val = map.get(key);
        return val instanceof String str ? str : def;
    }

    private String getMapString(Map<?, ?> map, String key) {
        return getMapString(map, key, null);
    }

    /**
     * Non-string items are dropped, so ["say hi", 5] becomes ["say hi"].
     */
    private List<String> getMapStringList(Map<?, ?> map, String key) {
        Object val = map.get(key);
        if (val instanceof List<?> list) {
            List<String> result = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof String str) result.add(str);
            }
            return result;
        } else if (val instanceof String str) {
            // A single command string is wrapped in a one-item immutable list.
            return List.of(str);
        }
        return List.of();
    }

    private long parseMapDuration(Map<?, ?> map, String key, long def) {
        // Numbers are turned into text so they go through the same parser; 600 becomes "600" and
        // then 600 seconds.
        String val = map.get(key) instanceof Number ? String.valueOf(map.get(key))
                : getMapString(map, key, String.valueOf(def));
        // A blank string falls back to the default before parsing.
        if (val == null || val.isBlank()) return def;
        return parseDurationString(val, def);
    }

    private Long parseMapNullableDuration(Map<?, ?> map, String key) {
        // A missing key returns null, while a present key that cannot be parsed yields -1 through
        // the default below.
        if (!map.containsKey(key)) return null;
        String val = map.get(key) instanceof Number ? String.valueOf(map.get(key)) : getMapString(map, key, null);
        if (val == null || val.isBlank()) return null;
        return parseDurationString(val, -1);
    }

    private long parseDurationString(String str, long def) {
        // Trimmed and lowercased first, so " 2D " is handled as "2d".
        String s = str.trim().toLowerCase();
        // These three spellings mean permanent and are returned as -1 without multiplying.
        if ("永久".equals(s) || "permanent".equals(s) || "-1".equals(s)) {
            return -1;
        }
        long multiplier = 1;
        // A one-letter unit suffix sets the multiplier and is stripped off; "2h" becomes 2 × 3600
        // = 7200. With no suffix the value is plain seconds.
        if (s.endsWith("w")) {
            multiplier = 604800;
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("d")) {
            multiplier = 86400;
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("h")) {
            multiplier = 3600;
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("m")) {
            multiplier = 60;
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("s")) {
            multiplier = 1;
            s = s.substring(0, s.length() - 1);
        }
        try {
            long value = Long.parseLong(s);
            // The result is capped at 315,360,000; "1w" gives 604800, well under the cap.
            return Math.min(value * multiplier, 315_360_000L);
        } catch (NumberFormatException e) {
            // Text that is still not an integer after the suffix is removed, such as "abc" or
            // "1y", returns the caller's default.
            return def;
        }
    }

    // ========== 配置文件自定义消息 ==========

    /**
     * 加载配置文件中 messages 区段定义的自定义消息覆盖。
     */
    private void loadConfigOverrides() {
        // Cleared first so keys removed from the file stop overriding after a reload.
        configOverrides.clear();
        if (!config.isConfigurationSection("messages")) return;
        for (String key : config.getConfigurationSection("messages").getKeys(false)) {
            // Only string values are kept; nested sections or lists under messages are ignored.
            if (config.isString("messages." + key)) {
                configOverrides.put(key, config.getString("messages." + key));
            }
        }
    }

    // ========== 命令 ==========

    private void loadCommands() {
        this.mainCommand = config.getString("commands.main", "chatlimiter");
        // An empty list when commands.aliases is missing.
        this.commandAliases = config.getStringList("commands.aliases");
    }

    /**
     * 获取消息文本，优先顺序：
     * 1. 配置文件中的自定义 messages
     * 2. 语言文件中的 messages
     */
    public String getMessage(String key) {
        if (configOverrides.containsKey(key)) {
            String override = configOverrides.get(key);
            // The prefix itself is returned as written; replacing {prefix} inside it would make it
            // look itself up again.
            if ("prefix".equals(key)) {
                return override;
            }
            // {prefix} is filled from getMessage("prefix"), which may come from an override or
            // from the language file.
            return override.replace("{prefix}", getMessage("prefix"));
        }
        // Keys with no override come from the language file.
        return langManager.getMessage(key);
    }

    public String getMessage(String key, String... replacements) {
        String msg = getMessage(key);
        if (replacements != null) {
            // Replacements are read as placeholder/value pairs. A trailing unpaired element is
            // ignored, so ("{player}", "Steve", "{time}") replaces only {player}.
            for (int i = 0; i < replacements.length - 1; i += 2) {
                msg = msg.replace(replacements[i], replacements[i + 1]);
            }
        }
        return msg;
    }

    // ========== Getter 方法 ==========

    public String getLangCode() { return langCode; }
    public LangManager getLangManager() { return langManager; }

    // 冷却
    public int getCooldownSeconds() { return cooldownSeconds; }
    public int getDuplicateCooldownSeconds() { return duplicateCooldownSeconds; }
    public boolean isShowCooldownMessage() { return showCooldownMessage; }

    // 刷屏检测
    public int getSpamThreshold() { return spamThreshold; }
    public int getDuplicateWindowSeconds() { return duplicateWindowSeconds; }
    public boolean isSpamIgnoreCase() { return spamIgnoreCase; }
    public boolean isSpamTrimMessage() { return spamTrimMessage; }
    public boolean isSpamIgnoreSpecialChars() { return spamIgnoreSpecialChars; }

    // 禁言区域
    public int getMuteDurationSeconds() { return muteDurationSeconds; }
    public boolean isWarnBeforeMute() { return warnBeforeMute; }
    public int getWarnCount() { return warnCount; }
    public int getWarnCooldownSeconds() { return warnCooldownSeconds; }
    public boolean isPersistOffline() { return persistOffline; }
    public String getMuteCustomCommand() { return muteCustomCommand; }

    // 累进禁言
    public boolean isEscalationEnabled() { return escalationEnabled; }
    public double getEscalationFactor() { return escalationFactor; }
    public long getEscalationMaxDuration() { return escalationMaxDuration; }

    // 违规等级
    public boolean isVLEnabled() { return vlEnabled; }
    public int getVLIncreasePerViolation() { return vlIncreasePerViolation; }
    public int getVLMax() { return vlMax; }
    public int getVLDecayInterval() { return vlDecayInterval; }
    public int getVLDecayAmount() { return vlDecayAmount; }
    public int getVLDecayMinVL() { return vlDecayMinVL; }
    public List<Map<?, ?>> getVLActions() { return vlActions; }

    // 关键词过滤
    public boolean isKeywordFilterEnabled() { return keywordFilterEnabled; }
    public String getKeywordFilterMatchMode() { return keywordFilterMatchMode; }
    public boolean isKeywordFilterIgnoreCase() { return keywordFilterIgnoreCase; }
    public boolean isKeywordFilterStripInvisible() { return keywordFilterStripInvisible; }
    public boolean isKeywordFilterStripSeparators() { return keywordFilterStripSeparators; }
    public boolean isKeywordFilterNormalizeLookalikes() { return keywordFilterNormalizeLookalikes; }
    /**
     * Returns the live list that addKeyword and removeKeyword change.
     */
    public List<KeywordEntry> getKeywords() { return keywords; }

    // 消息长度限制
    private void loadMessageLength() {
        this.messageLengthEnabled = config.getBoolean("message-length.enabled", false);
        // Default 0; negative values are raised to 0.
        this.messageLengthMaxChars = config.getInt("message-length.max-chars", 0);
        if (messageLengthMaxChars < 0) messageLengthMaxChars = 0;
        this.messageLengthAction = config.getString("message-length.action", "warn");
        // Same duration syntax as keywords, so "5m" gives 300; unparseable text gives 300.
        this.messageLengthDuration = parseDurationString(
                config.getString("message-length.duration", "300"), 300L);
        this.messageLengthCommands = config.getStringList("message-length.commands");
    }

    public boolean isMessageLengthEnabled() { return messageLengthEnabled; }
    public int getMessageLengthMaxChars() { return messageLengthMaxChars; }
    public String getMessageLengthAction() { return messageLengthAction; }
    public long getMessageLengthDuration() { return messageLengthDuration; }
    public List<String> getMessageLengthCommands() { return messageLengthCommands; }

    // ========== 关键词 CRUD ==========

    /**
     * 添加关键词并写入配置文件。
     *
     * @return 已存在（忽略大小写）时返回 false
     */
    public boolean addKeyword(String word, String action) {
        // Duplicates are found ignoring case, so "Spam" is rejected when "spam" exists. The word
        // is not trimmed here.
        for (KeywordEntry entry : keywords) {
            if (entry.word().equalsIgnoreCase(word)) return false;
        }

        // New entries take the global match mode and ignore-case, duration 300, and no custom
        // messages or commands.
        KeywordEntry entry = new KeywordEntry(word, keywordFilterMatchMode, keywordFilterIgnoreCase,
                action, null, null, null, null, null, 300, null, null, List.of());
        keywords.add(entry);
        // Saved at once, so the entry survives a reload.
        saveKeywordConfig();
        return true;
    }

    /**
     * 批量添加关键词。
     *
     * @param words 待添加的词列表
     * @param action 执行动作
     * @return 实际新增的词数量（已存在的跳过）
     */
    public int addKeywords(List<String> words, String action) {
        int count = 0;
        for (String word : words) {
            // Blank words are skipped; the rest are trimmed before comparing and storing.
            if (word.isBlank()) continue;
            boolean exists = false;
            for (KeywordEntry entry : keywords) {
                // Words added earlier in this loop are already in keywords, so a repeat inside the
                // input is counted only once.
                if (entry.word().equalsIgnoreCase(word.trim())) { exists = true; break; }
            }
            if (!exists) {
                keywords.add(new KeywordEntry(word.trim(), keywordFilterMatchMode,
                        keywordFilterIgnoreCase, action, null, null, null, null, null,
                        300, null, null, List.of()));
                count++;
            }
        }
        // The file is written only when at least one word was added.
        if (count > 0) saveKeywordConfig();
        return count;
    }

    /**
     * 移除关键词（忽略大小写），成功时写入配置文件。
     */
    public boolean removeKeyword(String word) {
        // Every entry matching ignoring case is removed, and the file is saved only if something
        // changed.
        boolean removed = keywords.removeIf(e -> e.word().equalsIgnoreCase(word));
        if (removed) saveKeywordConfig();
        return removed;
    }

    /**
     * 将当前关键词列表写回配置文件，与默认值相同的字段不写出。
     */
    private void saveKeywordConfig() {
        // Plain maps are built so the YAML writer can serialize each entry.
        List<Map<String, Object>> rawList = new ArrayList<>();
        for (KeywordEntry entry : keywords) {
            Map<String, Object> map = new HashMap<>();
            map.put("word", entry.word());
            // Match mode and ignore-case are written only when they differ from the global
            // settings, so such entries follow later global changes after reload.
            if (!entry.matchMode().equals(keywordFilterMatchMode)) {
                map.put("match-mode", entry.matchMode());
            }
            if (entry.ignoreCase() != keywordFilterIgnoreCase) map.put("ignore-case", entry.ignoreCase());
            // The action is always written, even when it is none.
            map.put("action", entry.action());
            if (entry.actionDisplay() != null) map.put("action-display", entry.actionDisplay());
            if (entry.kickMessage() != null) map.put("kick-message", entry.kickMessage());
            if (entry.banReason() != null) map.put("ban-reason", entry.banReason());
            if (entry.banMessage() != null) map.put("ban-message", entry.banMessage());
            // Stored as a number of seconds, or -1 for permanent; parseMapNullableDuration reads
            // it back as the same value.
            if (entry.banDuration() != null) map.put("ban-duration", entry.banDuration());
            // 300 is left out because the loader uses 300 when duration is missing.
            if (entry.duration() != 300) map.put("duration", entry.duration());
            if (entry.muteMessage() != null) map.put("mute-message", entry.muteMessage());
            if (entry.warnMessage() != null) map.put("warn-message", entry.warnMessage());
            if (!entry.commands().isEmpty()) map.put("commands", entry.commands());
            rawList.add(map);
        }
        // Replaces the whole keyword list in the config object, dropping any unknown keys that
        // entries had in the file.
        config.set("keyword-filter.keywords", rawList);
        // Writes to disk without reloading, so the in-memory fields stay as they are.
        plugin.saveConfig();
    }

    // 跳过权限
    public boolean isBypassEnabled() { return bypassEnabled; }
    public String getBypassCooldown() { return bypassCooldown; }
    public String getBypassSpam() { return bypassSpam; }
    public String getBypassMute() { return bypassMute; }

    public String getBypassKeyword() { return bypassKeyword; }

    // 通知
    public boolean isLogToConsole() { return logToConsole; }
    public boolean isNotifyAdmins() { return notifyAdmins; }
    public String getAdminPrefix() { return adminPrefix; }

    // 命令
    public String getMainCommand() { return mainCommand; }
    public List<String> getCommandAliases() { return commandAliases; }

    /**
     * Exposes the live configuration object that reload replaces.
     */
    public FileConfiguration getConfig() { return config; }
}
