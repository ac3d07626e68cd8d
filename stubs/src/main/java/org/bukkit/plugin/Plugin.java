// 替身（stand-in）：插件接口。
package org.bukkit.plugin;

/**
 * Bukkit's Plugin also extends TabExecutor.
 */
public interface Plugin {

    String getName();
}
