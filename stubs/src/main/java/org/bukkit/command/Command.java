// 替身（stand-in）：可注册到 CommandMap 的命令基类中插件用到的部分。
package org.bukkit.command;

import java.util.List;

public abstract class Command {

    private final String name;
    private final List<String> aliases;

    /**
     * description and usageMessage are dropped here, while Bukkit's Command keeps them for
     * getDescription and getUsage.
     */
    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.aliases = aliases;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }
}
