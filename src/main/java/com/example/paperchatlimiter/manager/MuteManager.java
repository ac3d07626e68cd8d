/*
 * Tracks mutes as expiry timestamps and counts how often each player has been muted, so that
 * repeat mutes can be lengthened. Expired mutes are removed lazily when isMuted is asked, not by a
 * timer. With persist-offline on, every mutePlayer call rewrites mutes.yml and the constructor
 * reads it back, so mutes and counts survive a restart. The constructor reads the config manager
 * through the plugin, so that manager must already exist.
 */
package com.example.paperchatlimiter.manager;

import com.example.paperchatlimiter.PaperChatLimiter;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * 禁言管理器——禁言时长、累进禁言，以及 mute.persist-offline 时写入 mutes.yml 的持久化。
 */
public class MuteManager {

    private final PaperChatLimiter plugin;
    private final File file;
    // 禁言到期时间（毫秒时间戳），-1 为永久
    private final Map<UUID, Long> mutes = new ConcurrentHashMap<>();
    // 每位玩家已被禁言的次数，累进禁言据此加长
    private final Map<UUID, Integer> muteCounts = new ConcurrentHashMap<>();

    public MuteManager(PaperChatLimiter plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "mutes.yml");
        // The file is loaded only when persistence is on; otherwise every enable starts with empty
        // maps.
        if (plugin.getConfigManager().isPersistOffline()) load();
    }

    /**
     * 禁言玩家 seconds 秒，负数为永久。启用累进禁言时，之前每被禁言一次，时长乘以一次系数，最多到上限。
     */
    public void mutePlayer(Player player, long seconds) {
        ConfigManager cfg = plugin.getConfigManager();
        UUID uuid = player.getUniqueId();
        int earlier = muteCounts.getOrDefault(uuid, 0);
        // The first mute (earlier = 0) uses the base duration, and permanent mutes (negative) are
        // never escalated. Example: factor 2, base 60, two earlier mutes gives 60 × 2² = 240 s,
        // then capped at the maximum duration.
        if (cfg.isEscalationEnabled() && earlier > 0 && seconds >= 0) {
            // The cast truncates any fractional seconds produced by a non-integer factor.
            seconds = Math.min((long) (seconds * Math.pow(cfg.getEscalationFactor(), earlier)),
                    cfg.getEscalationMaxDuration());
        }
        // The count grows for permanent mutes too, and nothing in this class lowers it; an
        // expiring mute leaves it in place.
        muteCounts.put(uuid, earlier + 1);
        // Expiry is stored in milliseconds. -1 is the marker for a permanent mute, which isMuted
        // and isPermanentMute rely on.
        mutes.put(uuid, seconds < 0 ? -1L : System.currentTimeMillis() + seconds * 1000L);
        save();
    }

    /** 到期的禁言在此结束并被移除 */
    public boolean isMuted(UUID uuid) {
        Long until = mutes.get(uuid);
        if (until == null) return false;
        // A mute whose expiry equals the current time already counts as ended.
        if (until >= 0 && until <= System.currentTimeMillis()) {
            mutes.remove(uuid);
            return false;
        }
        return true;
    }

    public boolean isPermanentMute(UUID uuid) {
        // Players with no entry default to 0, which is not permanent. Expiry is not checked here,
        // because only permanent mutes are stored as negative.
        return mutes.getOrDefault(uuid, 0L) < 0;
    }

    /** 剩余禁言时间文本，未被禁言时为 null */
    public String getRemainingTime(UUID uuid) {
        // isMuted runs first so that an expired entry is removed and null is returned.
        if (!isMuted(uuid)) return null;
        long until = mutes.getOrDefault(uuid, -1L);
        // The remaining time is rounded up. For example, 1500 ms left gives (1500 + 999) / 1000 =
        // 2 s, so an active mute never shows 0 seconds.
        return formatDuration(until < 0 ? -1 : (until - System.currentTimeMillis() + 999) / 1000);
    }

    /** 例：5400 → 1小时30分钟，45 → 45秒，负数 → 永久 */
    public static String formatDuration(long seconds) {
        if (seconds < 0) return "永久";
        StringBuilder sb = new StringBuilder();
        // Example: 90061 → 1天, then 3661 left → 1小时, then 61 → 1分钟, then 1秒. An exact 3600 gives
        // only 1小时.
        if (seconds >= 86400) sb.append(seconds / 86400).append("天");
        if (seconds % 86400 >= 3600) sb.append(seconds % 86400 / 3600).append("小时");
        if (seconds % 3600 >= 60) sb.append(seconds % 3600 / 60).append("分钟");
        // Zero seconds still produces 0秒, because this branch also runs when nothing has been
        // appended yet.
        if (seconds % 60 > 0 || sb.length() == 0) sb.append(seconds % 60).append("秒");
        return sb.toString();
    }

    /** mute.persist-offline 时把禁言与累进次数写入 mutes.yml */
    public synchronized void save() {
        if (!plugin.getConfigManager().isPersistOffline()) return;
        YamlConfiguration yaml = new YamlConfiguration();
        // Entries are stored as UUID strings under the mutes and counts sections, the layout that
        // load reads back.
        mutes.forEach((uuid, until) -> yaml.set("mutes." + uuid, until));
        muteCounts.forEach((uuid, count) -> yaml.set("counts." + uuid, count));
        try {
            yaml.save(file);
        } catch (IOException e) {
            // A failed write is only logged, and the in-memory state stays as it was.
            plugin.getLogger().warning("无法保存禁言数据: " + e.getMessage());
        }
    }

    private void load() {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        if (yaml.isConfigurationSection("mutes")) {
            for (String key : yaml.getConfigurationSection("mutes").getKeys(false)) {
                // Keys must be UUID strings as written by save. A missing value reads as 0, an
                // expiry in the past.
                mutes.put(UUID.fromString(key), yaml.getLong("mutes." + key, 0));
            }
        }
        if (yaml.isConfigurationSection("counts")) {
            for (String key : yaml.getConfigurationSection("counts").getKeys(false)) {
                muteCounts.put(UUID.fromString(key), yaml.getInt("counts." + key, 0));
            }
        }
    }
}
