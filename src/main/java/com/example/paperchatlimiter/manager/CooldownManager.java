/*
 * Keeps, per player UUID, the time of the last message and the last passed message with a repeat
 * count, in concurrent maps. The chat path asks for the remaining cooldown and duplicate cooldown
 * before a message goes through, then updates both records. The count in MessageRecord feeds spam
 * detection.
 */
package com.example.paperchatlimiter.manager;

import com.example.paperchatlimiter.util.MessageUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 冷却管理器——记录每位玩家上次发言的时间与内容，供冷却、重复消息与刷屏检测使用。
 */
public class CooldownManager {

    /**
     * 上一条通过的消息；count 为同一消息（按 spam.* 规范化后比较）在时间窗口内连续通过的次数。
     */
    public record MessageRecord(String message, long timestamp, int count) {}

    private final ConfigManager cfg;
    private final Map<UUID, Long> lastMessageTime = new ConcurrentHashMap<>();
    private final Map<UUID, MessageRecord> lastMessages = new ConcurrentHashMap<>();

    public CooldownManager(ConfigManager cfg) {
        this.cfg = cfg;
    }

    public void updateLastMessageTime(UUID uuid) {
        lastMessageTime.put(uuid, System.currentTimeMillis());
    }

    /** 剩余冷却（毫秒），0 表示可以发言 */
    public long getCooldownRemaining(UUID uuid, int seconds) {
        Long last = lastMessageTime.get(uuid);
        // Example: last = 10000, seconds = 3, now = 11200 gives 10000 + 3000 − 11200 = 1800 ms. A
        // cooldown that has expired clamps to 0, and a player who has never spoken gets 0.
        return last == null ? 0 : Math.max(0, last + seconds * 1000L - System.currentTimeMillis());
    }

    public void recordMessage(UUID uuid, String message) {
        long now = System.currentTimeMillis();
        MessageRecord last = lastMessages.get(uuid);
        // 窗口内与上一条相同则连续次数加一，否则从 1 重新计数
        boolean repeat = last != null && now - last.timestamp() <= cfg.getDuplicateWindowSeconds() * 1000L
                && spamNormalize(message).equals(spamNormalize(last.message()));
        // The record is always replaced, so its timestamp is that of the newest message. A gap
        // longer than the window, or a different text, restarts the count at 1.
        lastMessages.put(uuid, new MessageRecord(message, now, repeat ? last.count() + 1 : 1));
    }

    /** 上一条通过的消息，尚无时为 null */
    public MessageRecord getLastMessageRecord(UUID uuid) {
        return lastMessages.get(uuid);
    }

    /** 与上一条消息（规范化后）相同且在 seconds 秒内时的剩余冷却（毫秒），否则为 0 */
    public long getDuplicateCooldownRemaining(UUID uuid, String message, int seconds,
                                              boolean ignoreCase, boolean trim, boolean ignoreSpecialChars) {
        MessageRecord last = lastMessages.get(uuid);
        // This comparison uses the caller's switches, which are independent of the spam settings
        // used in recordMessage.
        if (last == null || !MessageUtil.normalize(message, ignoreCase, trim, ignoreSpecialChars)
                .equals(MessageUtil.normalize(last.message(), ignoreCase, trim, ignoreSpecialChars))) {
            return 0;
        }
        // The duplicate cooldown is measured from the last recorded message's timestamp, not from
        // lastMessageTime.
        return Math.max(0, last.timestamp() + seconds * 1000L - System.currentTimeMillis());
    }

    private String spamNormalize(String message) {
        return MessageUtil.normalize(message,
                cfg.isSpamIgnoreCase(), cfg.isSpamTrimMessage(), cfg.isSpamIgnoreSpecialChars());
    }
}
