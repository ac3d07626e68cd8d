// 替身（stand-in）：Paper 的异步聊天事件中插件用到的部分。
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * Unlike Paper's chat event, this one offers no way to replace the message.
 */
public class AsyncChatEvent {

    private final Player player;
    private final Component message;
    private volatile boolean cancelled;

    public AsyncChatEvent(Player player, Component message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }

    public Component message() { return message; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
