// 替身（stand-in）：Player 接口中插件用到的部分。
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

/**
 * Bukkit's Player also extends HumanEntity; here only CommandSender.
 */
public interface Player extends CommandSender {

    UUID getUniqueId();

    InetSocketAddress getAddress();

    void kick(Component message);
}
