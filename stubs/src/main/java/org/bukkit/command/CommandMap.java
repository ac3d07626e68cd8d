// 替身（stand-in）：服务端命令表接口中插件用到的部分。
package org.bukkit.command;

import java.util.Map;

public interface CommandMap {

    /** 以名称、别名及 fallbackPrefix:名称 注册命令 */
    boolean register(String fallbackPrefix, Command command);

    /** 小写标签 → 命令 */
    Map<String, Command> getKnownCommands();
}
