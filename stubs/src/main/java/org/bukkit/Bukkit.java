// 替身（stand-in）：Bukkit 静态入口中插件用到的部分，不是真正的 Bukkit。
package org.bukkit;

import org.bukkit.command.ConsoleCommandSender;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /**
     * This overwrites any earlier server, whereas Bukkit's setServer throws once a server is set.
     */
    public static void setServer(Server server) { Bukkit.server = server; }

    public static BanList getBanList(BanList.Type type) { return server.getBanList(type); }

    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
}
