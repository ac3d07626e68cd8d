/*
 * Sets the plugin up on enable: it builds the config, cooldown, mute and VL managers, registers
 * the chat listener and the main command, and schedules a repeating VL decay. On disable it writes
 * mute data to disk. Other classes reach the managers through the getters, so every manager must
 * exist before the listener and the command are created. MuteManager reads the config manager
 * through the plugin in its constructor, so configManager has to be assigned before it.
 */
package com.example.paperchatlimiter;

import com.example.paperchatlimiter.command.ChatLimiterCommand;
import com.example.paperchatlimiter.listener.ChatListener;
import com.example.paperchatlimiter.manager.ConfigManager;
import com.example.paperchatlimiter.manager.CooldownManager;
import com.example.paperchatlimiter.manager.MuteManager;
import com.example.paperchatlimiter.manager.VLManager;

import org.bukkit.command.Command;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 插件主类——创建各管理器，注册聊天监听器、命令与 VL 衰减任务。
 */
public class PaperChatLimiter extends JavaPlugin {

    private ConfigManager configManager;
    private CooldownManager cooldownManager;
    private MuteManager muteManager;
    private VLManager vlManager;
    /**
     * Holds the registered instance so that the next registerCommand call can find it and remove
     * it by identity.
     */
    private Command command;

    @Override
    public void onEnable() {
        configManager = new ConfigManager(this);
        cooldownManager = new CooldownManager(configManager);
        // This line must run after configManager is set, because the MuteManager constructor calls
        // getConfigManager to decide whether to load mutes.yml.
        muteManager = new MuteManager(this);
        vlManager = new VLManager(configManager);
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        registerCommand();
        // 每 vl.decay.interval-seconds 秒衰减一次 VL（20 tick = 1 秒）
        long period = configManager.getVLDecayInterval() * 20L;
        // The interval is read only here. A reload does not reschedule this task, so the period
        // stays at the value read during enable.
        getServer().getScheduler().runTaskTimer(this, vlManager::decay, period, period);
    }

    @Override
    public void onDisable() {
        // Guards the case where onEnable stopped before the mute manager was created.
        if (muteManager != null) muteManager.save();
    }

    /**
     * 按 commands.main 与 commands.aliases 注册主命令；重载后再次调用时先移除旧的名称。
     */
    public void registerCommand() {
        // Drops every label and alias entry that points at the old instance, so names removed from
        // the config stop working after a reload.
        if (command != null) getServer().getCommandMap().getKnownCommands().values().removeIf(c -> c == command);
        command = new ChatLimiterCommand(this, configManager.getMainCommand(), configManager.getCommandAliases());
        // The lower-cased plugin name serves as the fallback prefix for the command map.
        getServer().getCommandMap().register(getName().toLowerCase(), command);
    }

    public ConfigManager getConfigManager() { return configManager; }
    public CooldownManager getCooldownManager() { return cooldownManager; }
    public MuteManager getMuteManager() { return muteManager; }
    public VLManager getVLManager() { return vlManager; }
}
