// 替身（stand-in）：事件监听器标记接口。
package org.bukkit.event;

public interface Listener {
}
