// 替身（stand-in）：配置区段接口中插件用到的部分。
package org.bukkit.configuration;

import java.util.Set;

/**
 * Declares only getKeys, unlike Bukkit.
 */
public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);
}
