// 替身（stand-in）：封禁列表接口中插件用到的部分。
package org.bukkit;

import java.util.Date;

/**
 * addBan returns nothing here, while Bukkit's addBan returns the created BanEntry.
 */
public interface BanList {

    enum Type { NAME, IP }

    /** expires 为 null 表示永久 */
    void addBan(String target, String reason, Date expires, String source);
}
