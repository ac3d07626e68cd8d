/*
 * Handles the admin command. It first checks chatlimiter.admin, then dispatches on the shape of
 * the arguments to reload, single or bulk keyword add, or keyword remove. Every branch picks a
 * message key from the config manager, and exactly one colorized reply is sent. Reload also
 * registers the command again, so a changed main name or alias list takes effect.
 */
package com.example.paperchatlimiter.command;

import com.example.paperchatlimiter.PaperChatLimiter;
import com.example.paperchatlimiter.manager.ConfigManager;
import com.example.paperchatlimiter.manager.KeywordEntry;
import com.example.paperchatlimiter.util.MessageUtil;

import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * 主命令：reload、keyword add &lt;动作&gt; &lt;词...&gt;、keyword remove &lt;词&gt;。
 */
public class ChatLimiterCommand extends Command {

    /**
     * These are the action names accepted by keyword add. The third argument is lower-cased before
     * the lookup, so "MUTE" is accepted.
     */
    private static final List<String> ACTIONS = List.of(KeywordEntry.ACTION_KICK, KeywordEntry.ACTION_BAN,
            KeywordEntry.ACTION_MUTE, KeywordEntry.ACTION_WARN, KeywordEntry.ACTION_COMMAND, KeywordEntry.ACTION_NONE);

    private final PaperChatLimiter plugin;

    public ChatLimiterCommand(PaperChatLimiter plugin, String name, List<String> aliases) {
        // The usage string is built from the configured name, so it matches whatever main command
        // the config sets.
        super(name, "聊天限制管理", "/" + name + " <reload|keyword>", aliases);
        this.plugin = plugin;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        ConfigManager cfg = plugin.getConfigManager();
        String reply;
        // The permission check comes first, so a sender without it gets the no-permission reply
        // even when the arguments are malformed.
        if (!sender.hasPermission("chatlimiter.admin")) {
            reply = cfg.getMessage("command-no-permission");
        } else if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            cfg.reload();
            // This must follow cfg.reload so that the new main name and aliases come from the
            // freshly loaded config.
            plugin.registerCommand();
            reply = cfg.getMessage("command-reloaded");
        } else if (args.length >= 4 && args[0].equalsIgnoreCase("keyword") && args[1].equalsIgnoreCase("add")
                && ACTIONS.contains(args[2].toLowerCase())) {
            // An unknown action never reaches this branch; it falls through to the usage reply.
            String action = args[2].toLowerCase();
            // Every argument from the fourth one on is its own word. For example, "keyword add
            // warn foo bar" gives the words [foo, bar] and the joined text "foo bar".
            List<String> words = Arrays.asList(args).subList(3, args.length);
            String joined = String.join(" ", words);
            if (words.size() == 1) {
                reply = cfg.getMessage(cfg.addKeyword(words.get(0), action) ? "keyword-added" : "keyword-exists",
                        "{keyword}", joined, "{action}", action);
            } else {
                // addKeywords returns how many words were new. A result of zero means every word
                // already existed, so keyword-exists is reported with the joined list.
                int added = cfg.addKeywords(words, action);
                reply = cfg.getMessage(added > 0 ? "keyword-added-multiple" : "keyword-exists",
                        "{count}", String.valueOf(added), "{keyword}", joined, "{action}", action);
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("keyword") && args[1].equalsIgnoreCase("remove")) {
            reply = cfg.getMessage(cfg.removeKeyword(args[2]) ? "keyword-removed" : "keyword-not-found",
                    "{keyword}", args[2]);
        } else {
            // {command} receives the label that was actually typed, so an alias shows up in the
            // usage text.
            reply = cfg.getMessage("command-usage", "{command}", label);
        }
        sender.sendMessage(MessageUtil.colorize(reply));
        // This always returns true, so Bukkit never prints the constructor's usage string on top
        // of the reply.
        return true;
    }
}
