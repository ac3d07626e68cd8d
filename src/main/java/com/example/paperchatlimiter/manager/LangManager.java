/*
 * Loads the message file for a language code from the data folder. If the file is missing, the
 * copy bundled in the JAR is written out first, and zh_cn is used when neither exists. The bundled
 * zh_cn file always supplies defaults, so getMessage returns the bare key only when no file
 * defines it. reload must run before getMessage, because messages is null until then.
 */
package com.example.paperchatlimiter.manager;

import com.example.paperchatlimiter.PaperChatLimiter;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * 语言管理器——从数据目录的 lang/&lt;code&gt;.yml 读取消息。
 */
public class LangManager {

    private static final String DEFAULT_LANG = "zh_cn";

    private final PaperChatLimiter plugin;
    private YamlConfiguration messages;

    public LangManager(PaperChatLimiter plugin) {
        this.plugin = plugin;
    }

    /**
     * 加载语言文件；数据目录中没有时先写出 JAR 内置的同名文件，两处都没有时回退到 zh_cn。
     */
    public void reload(String code) {
        String path = "lang/" + code + ".yml";
        File file = new File(plugin.getDataFolder(), path);
        // saveResource with false never overwrites a file already there, so edits made by server
        // owners are kept.
        if (!file.exists() && plugin.getClass().getClassLoader().getResource(path) != null) {
            plugin.saveResource(path, false);
        }
        // The recursion stops after one step, because the second call passes DEFAULT_LANG and so
        // skips this branch.
        if (!file.exists() && !DEFAULT_LANG.equals(code)) {
            plugin.getLogger().warning("找不到语言文件 " + path + "，改用 " + DEFAULT_LANG);
            reload(DEFAULT_LANG);
            return;
        }
        messages = YamlConfiguration.loadConfiguration(file);
        // 文件中缺少的键取 JAR 内置 zh_cn 中的值
        messages.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(
                plugin.getResource("lang/" + DEFAULT_LANG + ".yml"), StandardCharsets.UTF_8)));
    }

    /** 消息文本，{prefix} 替换为语言文件中的前缀；没有该键时返回键名 */
    public String getMessage(String key) {
        String message = messages.getString(key, key);
        // The prefix key itself is returned unchanged. Any other message has {prefix} replaced,
        // using an empty string when no prefix is defined.
        return "prefix".equals(key) ? message : message.replace("{prefix}", messages.getString("prefix", ""));
    }
}
