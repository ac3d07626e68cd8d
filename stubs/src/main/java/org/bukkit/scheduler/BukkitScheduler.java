// 替身（stand-in）：调度器接口中插件用到的部分；任务在服务端主线程上运行，20 tick = 1 秒。
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Both methods return nothing here, while Bukkit's return a BukkitTask that can cancel the task.
 */
public interface BukkitScheduler {

    void runTask(Plugin plugin, Runnable task);

    void runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks);
}
