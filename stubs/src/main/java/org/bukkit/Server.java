// 替身（stand-in）：Server 接口中插件用到的部分，由 standin.StandInServer 实现。
package org.bukkit;

import java.util.Collection;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Bukkit's Server extends PluginMessageRecipient; this stub extends nothing and declares only
 * these eight methods.
 */
public interface Server {

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    CommandMap getCommandMap();

    ConsoleCommandSender getConsoleSender();

    Collection<? extends Player> getOnlinePlayers();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    int broadcast(Component message);

    BanList getBanList(BanList.Type type);
}
