// 替身（stand-in）：插件管理器接口中插件用到的部分。
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    /** 注册监听器中所有带 @EventHandler 的方法 */
    void registerEvents(Listener listener, Plugin plugin);
}
