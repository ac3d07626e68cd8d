/*
 * Keeps each player's violation level, lifetime violation count and the last threshold whose
 * actions ran. addViolation raises VL up to a cap. Callers compare getMatchingActions against the
 * last triggered threshold so that each action runs once. The scheduled decay lowers VL and rolls
 * that threshold back, so actions can fire again. Actions are parsed from the current config on
 * every call.
 */
package com.example.paperchatlimiter.manager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 违规等级（VL）管理器——累计违规、按 vl.actions 匹配动作，并定时衰减。
 */
public class VLManager {

    /** vl.actions 中的一项：VL 达到 threshold 时执行的动作 */
    public record VLAction(int threshold, String action, long duration, List<String> commands) {}

    private final ConfigManager cfg;
    private final Map<UUID, Integer> vls = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> totalViolations = new ConcurrentHashMap<>();
    /**
     * Holds the highest threshold whose actions have already run, where 0 means none. Callers
     * store it through setLastTriggeredThreshold.
     */
    private final Map<UUID, Integer> lastTriggered = new ConcurrentHashMap<>();

    public VLManager(ConfigManager cfg) {
        this.cfg = cfg;
    }

    /** VL 增加 vl.increase-per-violation（不超过 vl.max-vl），返回新的 VL */
    public int addViolation(UUID uuid) {
        // The lifetime total counts every violation, is not capped, and is never lowered by decay.
        totalViolations.merge(uuid, 1, Integer::sum);
        // compute updates each key atomically. With an increase of 5 and a maximum of 10, the VL
        // goes null → 5 → 10 → 10.
        return vls.compute(uuid, (key, vl) ->
                Math.min((vl == null ? 0 : vl) + cfg.getVLIncreasePerViolation(), cfg.getVLMax()));
    }

    public int getVL(UUID uuid) { return vls.getOrDefault(uuid, 0); }

    public int getTotalViolations(UUID uuid) { return totalViolations.getOrDefault(uuid, 0); }

    public int getLastTriggeredThreshold(UUID uuid) { return lastTriggered.getOrDefault(uuid, 0); }

    public void setLastTriggeredThreshold(UUID uuid, int threshold) { lastTriggered.put(uuid, threshold); }

    /** 当前 VL 已达到阈值的动作，阈值从低到高 */
    public List<VLAction> getMatchingActions(UUID uuid) {
        int vl = getVL(uuid);
        // All reached thresholds are returned, lowest first. Deciding which of them are new is
        // left to the caller, through the last triggered threshold.
        return getActions().stream().filter(action -> action.threshold() <= vl).toList();
    }

    /** 每次从当前配置读取，重载后立即生效 */
    private List<VLAction> getActions() {
        List<VLAction> actions = new ArrayList<>();
        for (Map<?, ?> raw : cfg.getVLActions()) {
            // Entries without a numeric threshold are skipped silently.
            if (!(raw.get("threshold") instanceof Number threshold)) continue;
            // A missing or non-numeric duration falls back to the mute duration setting.
            long duration = raw.get("duration") instanceof Number d ? d.longValue() : cfg.getMuteDurationSeconds();
            List<String> commands = raw.get("commands") instanceof List<?> list
                    ? list.stream().map(String::valueOf).toList() : List.of();
            // A missing action becomes the string "null", because String.valueOf is used.
            actions.add(new VLAction(threshold.intValue(), String.valueOf(raw.get("action")), duration, commands));
        }
        // The sort is stable, so actions with equal thresholds keep their config order.
        actions.sort(Comparator.comparingInt(VLAction::threshold));
        return actions;
    }

    /**
     * 定时衰减：VL 降低 vl.decay.amount，不低于 vl.decay.min-vl（已更低的不变）。
     * 降到上次触发的阈值以下时，该阈值回落到仍达到的最高阈值（或 0），这些动作可再次触发。
     */
    public void decay() {
        List<VLAction> actions = getActions();
        int min = cfg.getVLDecayMinVL();
        // Only players who already have a VL entry are visited.
        vls.replaceAll((uuid, vl) -> {
            // Example: with amount 10 and min 0, 12 → 2. With min 5, 7 → 5, while 3 stays 3.
            int next = vl > min ? Math.max(min, vl - cfg.getVLDecayAmount()) : vl;
            // Example: thresholds 5 and 10, last triggered 10. If VL drops to 7, the last
            // triggered threshold becomes 5; if it drops to 2, it becomes 0.
            if (next < getLastTriggeredThreshold(uuid)) {
                lastTriggered.put(uuid, actions.stream().mapToInt(VLAction::threshold)
                        .filter(threshold -> threshold <= next).max().orElse(0));
            }
            return next;
        });
    }
}
