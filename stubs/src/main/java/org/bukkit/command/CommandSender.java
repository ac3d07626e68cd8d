// 替身（stand-in）：命令发送者接口中插件用到的部分。
package org.bukkit.command;

import net.kyori.adventure.text.Component;

/**
 * Extends nothing here; Bukkit's CommandSender extends Permissible.
 */
public interface CommandSender {

    String getName();

    boolean hasPermission(String permission);

    void sendMessage(Component message);
}
