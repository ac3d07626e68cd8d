/*
 * Screens every chat message a player sends and blocks or punishes it when it breaks a configured
 * rule. The checks run in a fixed order: mute, send cooldown, message length, banned keywords,
 * duplicate-message cooldown, and a time-window spam check. The first check that blocks a message
 * ends processing. Only a message that passes every check updates the cooldown timestamp and the
 * stored last-message record. Mute, cooldown and violation-level (VL) state live in the plugin's
 * managers, while this listener keeps its own per-player warning counters for the default spam
 * path. Kicks, bans and console commands are handed to the server scheduler because chat events
 * arrive off the main thread.
 */
package com.example.paperchatlimiter.listener;

import com.example.paperchatlimiter.PaperChatLimiter;
import com.example.paperchatlimiter.manager.ConfigManager;
import com.example.paperchatlimiter.manager.CooldownManager;
import com.example.paperchatlimiter.manager.KeywordEntry;
import com.example.paperchatlimiter.manager.MuteManager;
import com.example.paperchatlimiter.manager.VLManager;
import com.example.paperchatlimiter.util.MessageUtil;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Registered as a Bukkit listener; its state is the manager references and the two warning maps.
 */
public class ChatListener implements Listener {

    private final PaperChatLimiter plugin;
    private final ConfigManager cfg;
    private final CooldownManager cooldown;
    private final MuteManager mute;
    private final VLManager vl;

    /**
     * Per-player count of spam warnings already issued. Only executeMute and onPlayerQuit clear
     * it, so counts carry across messages until the player is muted or leaves.
     */
    private final Map<UUID, WarningCount> warnTracker = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of the last spam warning sent to each player. It spaces warnings by the
     * configured warn cooldown and is cleared together with warnTracker.
     */
    private final Map<UUID, Long> lastWarnTime = new ConcurrentHashMap<>();

    /**
     * Takes each manager from the plugin once, so the plugin must create them before this
     * listener. If the plugin later swaps a manager, these fields keep the old instance;
     * getDuplicateCount is the one method that looks up the cooldown manager afresh.
     */
    public ChatListener(PaperChatLimiter plugin) {
        this.plugin = plugin;
        this.cfg = plugin.getConfigManager();
        this.cooldown = plugin.getCooldownManager();
        this.mute = plugin.getMuteManager();
        this.vl = plugin.getVLManager();
    }

    /**
     * Both conditions must hold. With the global bypass switch off, even players holding the
     * permission go through every check.
     */
    private boolean canBypass(Player player, String permission) {
        return cfg.isBypassEnabled() && player.hasPermission(permission);
    }

    /**
     * LOWEST priority makes this handler run before other chat handlers, so they see the
     * cancellation it sets. Each stage either returns early or falls through to the next, and the
     * final recording step runs only for messages nothing blocked.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // 禁言检查
        if (mute.isMuted(uuid)) {
            // The event is cancelled before the bypass test, so a muted player is always blocked
            // unless the permission check un-cancels it. A muted bypasser returns at once and
            // skips every later check and the message recording.
            event.setCancelled(true);
            if (canBypass(player, cfg.getBypassMute())) {
                event.setCancelled(false);
                return;
            }
            if (mute.isPermanentMute(uuid)) {
                player.sendMessage(MessageUtil.colorize(cfg.getMessage("while-muted-permanent")));
            } else {
                String remaining = mute.getRemainingTime(uuid);
                // A null remaining time is shown as "?" rather than producing a null in the text.
                String msg = cfg.getMessage("while-muted").replace("{duration}", remaining != null ? remaining : "?");
                player.sendMessage(MessageUtil.colorize(msg));
            }
            return;
        }

        // 冷却检查
        long remaining = cooldown.getCooldownRemaining(uuid, cfg.getCooldownSeconds());
        // A zero or negative remainder means the player is off cooldown. Players with the cooldown
        // bypass pass through even while the timer runs.
        if (remaining > 0 && !canBypass(player, cfg.getBypassCooldown())) {
            event.setCancelled(true);
            if (cfg.isShowCooldownMessage()) {
                // Milliseconds are shown as whole seconds rounded up past the boundary. For
                // example, 2500 ms gives 2 + 1 = 3, and exactly 1000 ms gives 2.
                String msg = cfg.getMessage("cooldown").replace("{time}", String.valueOf(remaining / 1000 + 1));
                player.sendMessage(MessageUtil.colorize(msg));
            }
            return;
        }

        // ====== Paper API: 读取消息纯文本 ======
        String rawMessage = getPlainText(event.message());
        // A blank message returns without cancelling or recording, so whitespace-only chat is
        // never limited and never counts toward spam.
        if (rawMessage == null || rawMessage.isBlank()) return;
        // This normalized form is computed once and reused by the spam comparison and
        // getDuplicateCount, using the same three config flags as the stored record.
        String normalized = MessageUtil.normalize(rawMessage,
                cfg.isSpamIgnoreCase(), cfg.isSpamTrimMessage(), cfg.isSpamIgnoreSpecialChars());

        // 消息长度检查
        if (checkMessageLength(event, player, rawMessage)) return;

        // 违禁词检查（优先级高于刷屏）
        if (checkKeyword(event, player, uuid, rawMessage)) return;

        // 重复消息冷却检查
        long dupRemaining = cooldown.getDuplicateCooldownRemaining(uuid, rawMessage,
                cfg.getDuplicateCooldownSeconds(), cfg.isSpamIgnoreCase(),
                cfg.isSpamTrimMessage(), cfg.isSpamIgnoreSpecialChars());
        // The duplicate cooldown shares the cooldown bypass permission and message flag with the
        // plain cooldown, but uses its own message key.
        if (dupRemaining > 0 && !canBypass(player, cfg.getBypassCooldown())) {
            event.setCancelled(true);
            if (cfg.isShowCooldownMessage()) {
                String msg = cfg.getMessage("cooldown-duplicate")
                        .replace("{time}", String.valueOf(dupRemaining / 1000 + 1));
                player.sendMessage(MessageUtil.colorize(msg));
            }
            return;
        }

        // 刷屏检测（双重验证：时间窗口 + 规范化后内容匹配）
        CooldownManager.MessageRecord lastRecord = cooldown.getLastMessageRecord(uuid);
        // The spam check runs only when a previous record exists. There is none for a player's
        // first recorded message.
        boolean spamBypass = canBypass(player, cfg.getBypassSpam());
        if (lastRecord != null && !spamBypass) {
            // Example: a 5-second window gives 5000 ms. A repeat sent 4000 ms after the last
            // recorded one is compared; one sent 6000 ms later is not.
            long timeWindowMs = cfg.getDuplicateWindowSeconds() * 1000L;
            long elapsed = System.currentTimeMillis() - lastRecord.timestamp();

            // 仅在时间窗口内才进行内容匹配
            if (elapsed <= timeWindowMs) {
                // The stored raw message is normalized with the current flags, so a config change
                // also changes how older records compare.
                String lastNormalized = MessageUtil.normalize(lastRecord.message(),
                        cfg.isSpamIgnoreCase(), cfg.isSpamTrimMessage(), cfg.isSpamIgnoreSpecialChars());

                if (normalized.equals(lastNormalized)) {
                    // The count includes the current message. With a threshold of 3, the message
                    // that would make a third identical one in a row is blocked.
                    int duplicateCount = getDuplicateCount(uuid, normalized);
                    if (duplicateCount >= cfg.getSpamThreshold()) {
                        cancelAndHandleSpam(event, player, uuid, normalized, duplicateCount);
                        return;
                    }
                }
            }
        }

        // 消息通过，更新记录
        cooldown.updateLastMessageTime(uuid);
        // Blocked messages return before these two calls, so they never move the cooldown
        // timestamp or replace the stored record.
        cooldown.recordMessage(uuid, rawMessage);
    }

    /** 取消消息并执行刷屏处罚 */
    private void cancelAndHandleSpam(AsyncChatEvent event, Player player, UUID uuid,
                                     String normalized, int duplicateCount) {
        // Blocks the message. Then it either applies the VL ladder or, when VL is off or no action
        // matches, falls back to the warn-then-mute path. Admins get a spam notice in every case.
        event.setCancelled(true);
        if (cfg.isVLEnabled()) {
            int newVL = vl.addViolation(uuid);
            logToConsole("&e" + player.getName() + " &7刷屏 VL: &c" + newVL);
            // An empty action list, for example a VL still below every configured threshold, uses
            // the same default handling as VL being off.
            List<VLManager.VLAction> actions = vl.getMatchingActions(uuid);
            if (actions.isEmpty()) {
                handleDefaultSpamAction(player, uuid, duplicateCount);
            } else {
                executeVLActions(player, uuid, actions, duplicateCount);
            }
        } else {
            handleDefaultSpamAction(player, uuid, duplicateCount);
        }
        notifyAdmins(player, "spam", "{count}", String.valueOf(duplicateCount));
    }

    /** 默认（无 VL）刷屏处罚：警告或禁言 */
    private void handleDefaultSpamAction(Player player, UUID uuid, int duplicateCount) {
        // With warnings on, a player receives warnings until the count reaches the configured
        // limit, then is muted. Blocked repeats inside the warn cooldown are cancelled without a
        // new warning or counter change.
        if (cfg.isWarnBeforeMute()) {
            long now = System.currentTimeMillis();
            // A player never warned defaults to 0, so the first spam offence always passes the
            // cooldown test.
            long lastWarn = lastWarnTime.getOrDefault(uuid, 0L);
            int warnCooldownMs = cfg.getWarnCooldownSeconds() * 1000;
            if (now - lastWarn >= warnCooldownMs) {
                WarningCount wc = warnTracker.computeIfAbsent(uuid, k -> new WarningCount());
                wc.increment();
                // Example with a limit of 3: the first and second qualifying offences send
                // warnings 1/3 and 2/3, and the third mutes the player. executeMute then clears
                // the counter.
                if (wc.getCount() >= cfg.getWarnCount()) {
                    executeMute(player, uuid, cfg.getMuteDurationSeconds());
                    notifyAdmins(player, "mute", "{duration}", MuteManager.formatDuration(cfg.getMuteDurationSeconds()));
                } else {
                    String msg = cfg.getMessage("spam-warning")
                            .replace("{player}", player.getName())
                            .replace("{count}", String.valueOf(wc.getCount()))
                            .replace("{max}", String.valueOf(cfg.getWarnCount()));
                    player.sendMessage(MessageUtil.colorize(msg));
                    // The timestamp is recorded only when a warning is sent, not on the mute
                    // branch, so the next warning cycle after a mute starts immediately.
                    lastWarnTime.put(uuid, now);
                    notifyAdmins(player, "warn", "{count}", String.valueOf(wc.getCount()),
                            "{max}", String.valueOf(cfg.getWarnCount()));
                }
            }
        } else {
            // With warnings off, every spam trigger mutes directly.
            executeMute(player, uuid, cfg.getMuteDurationSeconds());
        }
    }

    /** 执行匹配的 VL 动作列表 */
    private void executeVLActions(Player player, UUID uuid, List<VLManager.VLAction> actions, int duplicateCount) {
        // Runs each matching VL action whose threshold is higher than the last one already fired.
        // The recorded threshold is updated as each action runs, so the same threshold does not
        // fire again on later violations while the stored value stays at or above it.
        int lastTriggered = vl.getLastTriggeredThreshold(uuid);
        for (VLManager.VLAction action : actions) {
            if (action.threshold() <= lastTriggered) continue;
            // VL and total counts are read per action and feed the {vl} and {total} placeholders
            // in both the inline command and the command list.
            int vlValue = vl.getVL(uuid);
            int totalViolations = vl.getTotalViolations(uuid);

            // Built-in action names are matched case-insensitively. Any other string falls to the
            // default branch, which acts only on the "command:" prefix.
            switch (action.action().toLowerCase()) {
                case "warn" -> send(player, "spam-warning",
                        "{player}", player.getName(), "{count}", String.valueOf(duplicateCount), "{max}", "VL:" + action.threshold());
                case "mute" -> {
                    executeMute(player, uuid, action.duration());
                    notifyAdmins(player, "mute", "{duration}", MuteManager.formatDuration(action.duration()));
                }
                // Kicking happens on the main thread via the scheduler, so it runs after this chat
                // handler returns.
                case "kick" -> plugin.getServer().getScheduler().runTask(plugin, () ->
                        player.kick(MessageUtil.colorize("&c你已被自动踢出 (VL 违规)")));
                case "broadcast" -> {
                    String msg = cfg.getMessage("mute-broadcast")
                            .replace("{player}", player.getName())
                            .replace("{duration}", MuteManager.formatDuration(action.duration()));
                    plugin.getServer().broadcast(MessageUtil.colorize(msg));
                }
                default -> {
                    // Eight characters strip the "command:" prefix. For example, "command:say
                    // {player}" becomes "say Steve" for a player named Steve.
                    if (action.action().startsWith("command:")) {
                        String cmd = action.action().substring(8)
                                .replace("{player}", player.getName())
                                .replace("{uuid}", uuid.toString())
                                .replace("{vl}", String.valueOf(vlValue))
                                .replace("{total}", String.valueOf(totalViolations));
                        dispatchCommand(cmd);
                    }
                }
            }

            // Extra commands run after the built-in action, whatever that action was, and receive
            // both a formatted duration and raw seconds.
            if (action.commands() != null && !action.commands().isEmpty()) {
                for (String cmd : action.commands()) {
                    String processed = cmd
                            .replace("{player}", player.getName())
                            .replace("{uuid}", uuid.toString())
                            .replace("{vl}", String.valueOf(vlValue))
                            .replace("{total}", String.valueOf(totalViolations))
                            .replace("{duration}", MuteManager.formatDuration(action.duration()))
                            .replace("{duration-seconds}", String.valueOf(action.duration()));
                    dispatchCommand(processed);
                }
            }

            // Set after the action and its commands are dispatched, so each action in the list
            // records its own threshold as it is reached.
            vl.setLastTriggeredThreshold(uuid, action.threshold());
        }
    }

    /** 安全地调度控制台命令（在主线程上执行） */
    private void dispatchCommand(String command) {
        // Null or blank commands are dropped. Others run later on the main thread as the console
        // sender, so their effects are not yet visible when this method returns.
        if (command == null || command.isBlank()) return;
        plugin.getServer().getScheduler().runTask(plugin, () ->
                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command));
    }

    // ====== 消息长度检查 ======

    private boolean checkMessageLength(AsyncChatEvent event, Player player, String message) {
        // Returns true only when the message was over the limit and has been cancelled. A disabled
        // check or a limit of zero or less lets every message through.
        if (!cfg.isMessageLengthEnabled()) return false;
        int maxChars = cfg.getMessageLengthMaxChars();
        if (maxChars <= 0) return false;

        // Length counts UTF-16 chars of the plain text, so one character outside the Basic
        // Multilingual Plane counts as 2.
        int length = message.length();
        if (length <= maxChars) return false;

        // The message is cancelled before the action switch. An unrecognised action name therefore
        // still blocks the message and notifies admins, but applies no penalty.
        event.setCancelled(true);
        String action = cfg.getMessageLengthAction();

        switch (action.toLowerCase()) {
            case "warn" -> {
                String msg = cfg.getMessage("message-length-warn",
                        "{length}", String.valueOf(length), "{max}", String.valueOf(maxChars));
                player.sendMessage(MessageUtil.colorize(msg));
            }
            case "mute" -> {
                mute.mutePlayer(player, cfg.getMessageLengthDuration());
                String msg = cfg.getMessage("message-length-mute",
                        "{length}", String.valueOf(length), "{max}", String.valueOf(maxChars),
                        "{duration}", MuteManager.formatDuration(cfg.getMessageLengthDuration()));
                player.sendMessage(MessageUtil.colorize(msg));
            }
            case "kick" -> {
                String msg = cfg.getMessage("message-length-kick",
                        "{length}", String.valueOf(length), "{max}", String.valueOf(maxChars));
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        player.kick(MessageUtil.colorize(msg)));
            }
            case "ban" -> {
                String reason = "消息过长 (" + length + "/" + maxChars + " 字符)";
                String banMsg = cfg.getMessage("message-length-ban",
                        "{length}", String.valueOf(length), "{max}", String.valueOf(maxChars));
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // A null expiry gives a ban with no end. Both the player's name and, when an
                    // address is known, their IP address are banned before the kick.
                    Bukkit.getBanList(BanList.Type.NAME).addBan(player.getName(), reason, null, "PaperChatLimiter");
                    if (player.getAddress() != null) {
                        Bukkit.getBanList(BanList.Type.IP).addBan(
                                player.getAddress().getAddress().getHostAddress(), reason, null, "PaperChatLimiter");
                    }
                    player.kick(MessageUtil.colorize(banMsg));
                });
            }
            case "command" -> {
                // Each configured command gets its own placeholders and is dispatched separately
                // on the main thread.
                for (String cmd : cfg.getMessageLengthCommands()) {
                    String processed = cmd
                            .replace("{player}", player.getName())
                            .replace("{uuid}", player.getUniqueId().toString())
                            .replace("{length}", String.valueOf(length))
                            .replace("{max}", String.valueOf(maxChars));
                    dispatchCommand(processed);
                }
            }
        }

        // Admins holding chatlimiter.notify are told, except the offender; this path never writes
        // to the console.
        if (cfg.isNotifyAdmins()) {
            String notifyMsg = cfg.getMessage("admin-notify-message-length",
                    "{player}", player.getName(), "{length}", String.valueOf(length), "{max}", String.valueOf(maxChars));
            for (Player admin : plugin.getServer().getOnlinePlayers()) {
                if (admin.hasPermission("chatlimiter.notify") && !admin.equals(player)) {
                    admin.sendMessage(MessageUtil.colorize(notifyMsg));
                }
            }
        }
        // Reaching this line means the message was cancelled, so onPlayerChat stops before the
        // keyword and spam checks.
        return true;
    }

    // ====== 违禁词检查 ======

    private boolean checkKeyword(AsyncChatEvent event, Player player, UUID uuid, String message) {
        // Returns true when a keyword matched and the message was cancelled. Entries are tried in
        // the order getKeywords returns them, and only the first match runs its action.
        if (!cfg.isKeywordFilterEnabled()) return false;
        if (canBypass(player, cfg.getBypassKeyword())) return false;

        boolean cancelled = false;
        for (KeywordEntry entry : cfg.getKeywords()) {
            if (matchesKeyword(message, entry)) {
                if (!cancelled) {
                    event.setCancelled(true);
                    cancelled = true;
                }
                executeKeywordAction(player, uuid, entry, message);
                break; // 只执行第一个匹配的违禁词
            }
        }
        return cancelled;
    }

    // 预编译的正则模式
    private static final Pattern ZERO_WIDTH_PATTERN = Pattern.compile(
            "[\\u200B-\\u200D\\uFEFF\\u200E\\u200F\\u2060-\\u2064\\u180E\\u00AD\\u034F\\u061C\\u115F\\u1160\\u17B4\\u17B5" +
            "\\u2028\\u2029\\u202A-\\u202E\\u2066-\\u2069\\uFFF0-\\uFFF8\\uD800-\\uDFFF]");

    /**
     * Removes every char that is not a letter, digit, whitespace or in the CJK range, so spaces
     * between letters survive but punctuation does not. For example, "b.a.d" becomes "bad".
     */
    private static final Pattern SEPARATOR_PATTERN = Pattern.compile(
            "[^\\p{L}\\p{N}\\s" +       // 保留字母、数字、空格、中文
            "\\u4e00-\\u9fff]");        // 保留中文

    /** Unicode 形近字符映射表：西里尔字母 → 拉丁字母 */
    private static final Map<Character, Character> LOOKALIKE_MAP = new HashMap<>();
    static {
        // 西里尔小写
        LOOKALIKE_MAP.put('\u0430', 'a');  // а → a
        LOOKALIKE_MAP.put('\u0435', 'e');  // е → e
        LOOKALIKE_MAP.put('\u043e', 'o');  // о → o
        LOOKALIKE_MAP.put('\u0440', 'p');  // р → p
        LOOKALIKE_MAP.put('\u0441', 'c');  // с → c
        LOOKALIKE_MAP.put('\u0443', 'y');  // у → y
        LOOKALIKE_MAP.put('\u0445', 'x');  // х → x
        // 西里尔大写
        LOOKALIKE_MAP.put('\u0410', 'A');  // А → A
        LOOKALIKE_MAP.put('\u0412', 'B');  // В → B
        LOOKALIKE_MAP.put('\u0415', 'E');  // Е → E
        LOOKALIKE_MAP.put('\u041d', 'H');  // Н → H
        LOOKALIKE_MAP.put('\u041a', 'K');  // К → K
        LOOKALIKE_MAP.put('\u041c', 'M');  // М → M
        LOOKALIKE_MAP.put('\u041e', 'O');  // О → O
        LOOKALIKE_MAP.put('\u0420', 'P');  // Р → P
        LOOKALIKE_MAP.put('\u0421', 'C');  // С → C
        LOOKALIKE_MAP.put('\u0422', 'T');  // Т → T
        LOOKALIKE_MAP.put('\u0425', 'X');  // Х → X
    }

    /** 移除零宽字符和双向控制字符 */
    private String stripInvisible(String message) {
        // Null and empty strings come back unchanged. Otherwise every char in ZERO_WIDTH_PATTERN's
        // class is deleted.
        if (message == null || message.isEmpty()) return message;
        return ZERO_WIDTH_PATTERN.matcher(message).replaceAll("");
    }

    /** 移除分隔符（空格、特殊字符），保留字母/数字/CJK字符 */
    private String stripSeparators(String message) {
        // Uses SEPARATOR_PATTERN, so punctuation and symbols are removed while whitespace is kept.
        if (message == null || message.isEmpty()) return message;
        return SEPARATOR_PATTERN.matcher(message).replaceAll("");
    }

    /** 西里尔形近字符规范化为拉丁字符 */
    private String normalizeLookalikes(String message) {
        if (message == null || message.isEmpty()) return message;
        // Works char by char through LOOKALIKE_MAP, so the length never changes and unmapped chars
        // stay as they were.
        char[] chars = message.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            Character replacement = LOOKALIKE_MAP.get(chars[i]);
            if (replacement != null) {
                chars[i] = replacement;
            }
        }
        return new String(chars);
    }

    /**
     * Cleans the message and the keyword with the same configured steps before comparing them.
     * Equals, starts-with and contains compare the cleaned forms; regex mode uses the raw pattern
     * against the cleaned message.
     */
    private boolean matchesKeyword(String message, KeywordEntry entry) {
        // 预处理：按配置依次应用净化步骤
        String processed = message;

        // The order is invisible chars, then separators, then lookalikes. Example: "b.а.d" with a
        // Cyrillic а becomes "bаd" after separator stripping, then "bad" after lookalike mapping.
        if (cfg.isKeywordFilterStripInvisible()) {
            processed = stripInvisible(processed);
        }
        if (cfg.isKeywordFilterStripSeparators()) {
            processed = stripSeparators(processed);
        }
        if (cfg.isKeywordFilterNormalizeLookalikes()) {
            processed = normalizeLookalikes(processed);
        }

        // Lower-casing comes after the cleanup, so uppercase Cyrillic mapped to uppercase Latin
        // still ends up lowercase.
        String text = entry.ignoreCase() ? processed.toLowerCase() : processed;
        String keyword = entry.ignoreCase() ? entry.word().toLowerCase() : entry.word();

        // 对关键词也应用同样的净化步骤
        if (cfg.isKeywordFilterStripSeparators()) {
            // The keyword gets separator and lookalike cleanup but not invisible-char stripping.
            keyword = stripSeparators(keyword);
        }
        if (cfg.isKeywordFilterNormalizeLookalikes()) {
            keyword = normalizeLookalikes(keyword);
        }

        // The mode is matched case-insensitively. Any mode outside the three named ones falls
        // through to a substring check.
        return switch (entry.matchMode().toUpperCase()) {
            case KeywordEntry.MATCH_EQUALS -> text.equals(keyword);
            case KeywordEntry.MATCH_STARTS_WITH -> text.startsWith(keyword);
            case KeywordEntry.MATCH_REGEX -> {
                try {
                    // 正则模式匹配净化后的消息，关键词本身不做净化
                    Pattern pattern = Pattern.compile(
                            entry.word(), entry.ignoreCase() ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
                    // The pattern is compiled on every call. It runs against the cleaned text
                    // before lower-casing, so ignoreCase is applied through compile flags rather
                    // than by changing the text.
                    yield pattern.matcher(processed).find();
                } catch (PatternSyntaxException e) {
                    plugin.getLogger().warning("关键词正则语法错误: " + entry.word() + " - " + e.getMessage());
                    // A malformed pattern is logged on every message it is tried against and
                    // counts as no match, so the loop moves on to later keywords.
                    yield false;
                }
            }
            // Substring match on the cleaned forms; this is also the result for unknown match
            // modes.
            default -> text.contains(keyword);
        };
    }

    /**
     * Applies the matched entry's penalty and notifies admins in every branch. Per-entry message
     * overrides take priority over the configured message templates.
     */
    private void executeKeywordAction(Player player, UUID uuid, KeywordEntry entry, String message) {
        String action = entry.action().toLowerCase();
        // A non-blank configured display name wins. Otherwise autoDetectActionDisplay derives one,
        // falling back to the lower-cased action name.
        String displayAction = entry.actionDisplay() != null && !entry.actionDisplay().isBlank()
                ? entry.actionDisplay() : autoDetectActionDisplay(entry, action);

        switch (action) {
            case KeywordEntry.ACTION_WARN -> {
                // A custom warning is used as written; only the placeholders below are filled. The
                // default template has {keyword} filled in first.
                String msg = entry.warnMessage() != null ? entry.warnMessage()
                        : cfg.getMessage("keyword-warn", "{keyword}", entry.word());
                msg = replaceKeywordPlaceholders(msg, player, uuid, entry, message);
                player.sendMessage(MessageUtil.colorize(msg));
                notifyAdminsKeyword(player, entry.word(), displayAction, "");
            }
            case KeywordEntry.ACTION_MUTE -> {
                // The mute starts before the player is told about it.
                mute.mutePlayer(player, entry.duration());
                String msg = entry.muteMessage() != null ? entry.muteMessage()
                        : cfg.getMessage("keyword-mute",
                            "{duration}", MuteManager.formatDuration(entry.duration()),
                            "{keyword}", entry.word());
                msg = replaceKeywordPlaceholders(msg, player, uuid, entry, message);
                player.sendMessage(MessageUtil.colorize(msg));
                notifyAdminsKeyword(player, entry.word(), displayAction, "");
            }
            case KeywordEntry.ACTION_KICK -> {
                String msg = entry.kickMessage() != null ? entry.kickMessage()
                        : cfg.getMessage("keyword-kick", "{keyword}", entry.word());
                msg = replaceKeywordPlaceholders(msg, player, uuid, entry, message);
                // The lambda needs an effectively final copy because msg is reassigned just above.
                final String finalMsg = msg;
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        player.kick(MessageUtil.colorize(finalMsg)));
                notifyAdminsKeyword(player, entry.word(), displayAction, "");
            }
            case KeywordEntry.ACTION_BAN -> {
                // A custom ban reason gets placeholders filled in. Without one, a fixed reason
                // string is used.
                String reason = entry.banReason() != null ? replaceKeywordPlaceholders(entry.banReason(), player, uuid, entry, message)
                        : "发言包含违规内容";
                String banMsg = entry.banMessage() != null ? entry.banMessage()
                        : cfg.getMessage("keyword-ban", "{keyword}", entry.word());
                String finalBanMsg = replaceKeywordPlaceholders(banMsg, player, uuid, entry, message);
                Long banDur = entry.banDuration();
                // A null or negative duration means no expiry. Example: 3600 seconds gives now +
                // 3,600,000 ms, and 0 expires immediately.
                Date expiry = banDur != null && banDur >= 0
                        ? new Date(System.currentTimeMillis() + banDur * 1000L) : null;

                // Both bans and the kick run together on the main thread. The admin notice below
                // is sent first, before that task runs.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    Bukkit.getBanList(BanList.Type.NAME).addBan(
                            player.getName(), reason, expiry, "PaperChatLimiter");
                    if (player.getAddress() != null) {
                        Bukkit.getBanList(BanList.Type.IP).addBan(
                                player.getAddress().getAddress().getHostAddress(), reason, expiry, "PaperChatLimiter");
                    }
                    player.kick(MessageUtil.colorize(finalBanMsg));
                });
                notifyAdminsKeyword(player, entry.word(), displayAction, "");
            }
            case KeywordEntry.ACTION_COMMAND -> {
                // 执行自定义命令，同时在提示中显示命令详情
                StringBuilder cmdDetail = new StringBuilder();
                // Commands are dispatched in list order and also joined with "; " for the admin
                // notice. For example, commands "a" and "b" produce "a; b".
                for (String cmd : entry.commands()) {
                    String processed = replaceKeywordPlaceholders(cmd, player, uuid, entry, message);
                    dispatchCommand(processed);
                    if (cmdDetail.length() > 0) cmdDetail.append("; ");
                    cmdDetail.append(processed);
                }
                notifyAdminsKeyword(player, entry.word(), displayAction, cmdDetail.toString());
            }
            case KeywordEntry.ACTION_NONE -> {
                // 仅拦截消息并通知管理员，不做额外处理
                notifyAdminsKeyword(player, entry.word(), displayAction, "");
            }
            // Unknown actions only notify admins, but the message has already been cancelled by
            // checkKeyword.
            default -> notifyAdminsKeyword(player, entry.word(), displayAction, "");
        }
    }

    /** 根据 action 和命令列表自动推断显示名称 */
    private String autoDetectActionDisplay(KeywordEntry entry, String fallback) {
        // Only the case-sensitive command action is inspected. For other actions the fallback,
        // already lower-cased by the caller, is returned.
        if (!KeywordEntry.ACTION_COMMAND.equals(entry.action())) return fallback;
        // The first command containing any known word decides. "banip" is tested before "ban"
        // because it contains it. For example, "banip {player}" yields the IP-ban label.
        for (String cmd : entry.commands()) {
            String lower = cmd.toLowerCase();
            // 优先级：banip > ban > kick > mute > warn
            if (lower.contains("banip")) return "IP封禁";
            if (lower.contains("ban")) return "封禁";
            if (lower.contains("kick")) return "踢出";
            if (lower.contains("mute")) return "禁言";
            if (lower.contains("warn")) return "警告";
        }
        return fallback;
    }

    /**
     * A null template yields an empty string. {message} is filled with the raw, uncleaned chat
     * text.
     */
    private String replaceKeywordPlaceholders(String text, Player player, UUID uuid, KeywordEntry entry, String message) {
        if (text == null) return "";
        return text
                .replace("{player}", player.getName())
                .replace("{uuid}", uuid.toString())
                .replace("{keyword}", entry.word())
                .replace("{message}", message)
                .replace("{action}", entry.action());
    }

    /** 通知管理员：违禁词处罚，详细显示动作和命令 */
    private void notifyAdminsKeyword(Player offender, String keyword, String action, String commandDetail) {
        // commandDetail is empty for every action except command.
        if (!cfg.isNotifyAdmins()) return;

        String msg = cfg.getMessage("admin-notify-keyword",
                "{player}", offender.getName(), "{keyword}", keyword,
                "{action}", action, "{command_detail}", commandDetail);

        // The component is built once and shared by all recipients.
        Component component = MessageUtil.colorize(msg);
        for (Player admin : plugin.getServer().getOnlinePlayers()) {
            if (admin.hasPermission("chatlimiter.notify") && !admin.equals(offender)) {
                admin.sendMessage(component);
            }
        }

        // The console copy depends only on the logging flag.
        if (cfg.isLogToConsole()) {
            Bukkit.getConsoleSender().sendMessage(MessageUtil.colorize(msg));
        }
    }

    // ====== 刷屏处罚执行 ======

    private void executeMute(Player player, UUID uuid, long duration) {
        // Applies the mute and clears this listener's warning state, so after the mute the
        // warn-then-mute cycle starts from zero.
        mute.mutePlayer(player, duration);
        warnTracker.remove(uuid);
        lastWarnTime.remove(uuid);

        // A negative duration is treated as permanent when choosing the player message and the log
        // text.
        if (duration < 0) {
            player.sendMessage(MessageUtil.colorize(cfg.getMessage("spam-muted-permanent")));
        } else {
            String msg = cfg.getMessage("spam-muted").replace("{duration}", MuteManager.formatDuration(duration));
            player.sendMessage(MessageUtil.colorize(msg));
        }

        // The optional custom command runs on the main thread after the mute is stored, with
        // formatted and raw-second durations available as placeholders.
        String customCmd = cfg.getMuteCustomCommand();
        if (customCmd != null && !customCmd.isBlank()) {
            String cmd = customCmd
                    .replace("{player}", player.getName())
                    .replace("{uuid}", uuid.toString())
                    .replace("{duration}", MuteManager.formatDuration(duration))
                    .replace("{duration-seconds}", String.valueOf(duration));
            plugin.getServer().getScheduler().runTask(plugin, () ->
                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), cmd));
        }
        logToConsole("&e" + player.getName() + " &7因刷屏被禁言 " +
                (duration < 0 ? "永久" : MuteManager.formatDuration(duration)));
    }

    /**
     * Replacements are read as key/value pairs. Types other than spam, mute or warn send nothing
     * to admins.
     */
    private void notifyAdmins(Player offender, String type, String... replacements) {
        if (cfg.isNotifyAdmins()) {
            String msg = switch (type) {
                case "spam" -> cfg.getMessage("admin-notify-spam").replace("{player}", offender.getName());
                case "mute" -> cfg.getMessage("admin-notify-mute").replace("{player}", offender.getName());
                case "warn" -> cfg.getMessage("admin-notify-warn").replace("{player}", offender.getName());
                default -> null;
            };
            if (msg == null) return;
            // The bound length - 1 ignores an unpaired trailing key. For example, ("{count}", "5")
            // performs one replacement.
            for (int i = 0; i < replacements.length - 1; i += 2) {
                msg = msg.replace(replacements[i], replacements[i + 1]);
            }
            Component component = MessageUtil.colorize(msg);
            for (Player admin : plugin.getServer().getOnlinePlayers()) {
                if (admin.hasPermission("chatlimiter.notify") && !admin.equals(offender)) {
                    admin.sendMessage(component);
                }
            }
        }
        // This console line is written whenever logging is on, even if admin notices are off or
        // the type was unknown.
        if (cfg.isLogToConsole()) {
            Bukkit.getConsoleSender().sendMessage(MessageUtil.colorize(
                    "&e" + offender.getName() + " &7触发了刷屏检测 - " + cfg.getMessage("prefix") + "详见控制台"));
        }
    }

    /**
     * Prefixes the text with a fixed tag and writes it only when console logging is on.
     */
    private void logToConsole(String message) {
        if (cfg.isLogToConsole()) {
            Bukkit.getConsoleSender().sendMessage(MessageUtil.colorize("&7[&cChatLimiter&7] &r" + message));
        }
    }

    /**
     * Looks up a message template, applies key/value replacements in pairs with the same rule as
     * notifyAdmins, and sends it to one player.
     */
    private void send(Player player, String msgKey, String... replacements) {
        String msg = cfg.getMessage(msgKey);
        for (int i = 0; i < replacements.length - 1; i += 2) {
            msg = msg.replace(replacements[i], replacements[i + 1]);
        }
        player.sendMessage(MessageUtil.colorize(msg));
    }

    /**
     * Returns 1 when there is no record or the last message differs, otherwise the stored count
     * plus one for the current message.
     */
    private int getDuplicateCount(UUID uuid, String normalized) {
        CooldownManager.MessageRecord record = plugin.getCooldownManager().getLastMessageRecord(uuid);
        if (record == null) return 1;
        String lastNorm = MessageUtil.normalize(record.message(),
                cfg.isSpamIgnoreCase(), cfg.isSpamTrimMessage(), cfg.isSpamIgnoreSpecialChars());
        // Example: a stored count of 2 with a matching message returns 3, which meets a threshold
        // of 3.
        return normalized.equals(lastNorm) ? record.count() + 1 : 1;
    }

    // ====== Paper API: Component → 纯文本 ======

    private String getPlainText(Component component) {
        // Null becomes an empty string, which the caller then treats as blank and lets through.
        if (component == null) return "";
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /**
     * Clears only this listener's warning state. Mutes, cooldowns and VL held by the managers stay
     * in place after the player leaves.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        warnTracker.remove(uuid);
        lastWarnTime.remove(uuid);
    }

    /**
     * Mutable counter stored per player in warnTracker. It starts at 0 and only ever goes up,
     * until the whole entry is removed.
     */
    private static class WarningCount {
        private int count = 0;
        void increment() { count++; }
        int getCount() { return count; }
    }
}
