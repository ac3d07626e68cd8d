// 替身（stand-in）：事件优先级，按声明顺序依次调用。
package org.bukkit.event;

/**
 * Bukkit's constants also carry slot numbers.
 */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
