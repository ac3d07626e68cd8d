// 替身（stand-in）：控制台命令发送者。
package org.bukkit.command;

/**
 * Bukkit's version also extends Conversable.
 */
public interface ConsoleCommandSender extends CommandSender {
}
