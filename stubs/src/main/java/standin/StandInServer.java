// 替身（stand-in）：不是 Paper 服务端，只是让插件在这里运行的最小控制台服务器。
// 在一个目录中用 java -jar 启动：加载 ./plugins 下的插件 JAR，从标准输入逐行读取控制台命令直到 stop，
// 每发生一件事打印一行（格式见 README）。
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server, BukkitScheduler, PluginManager, CommandMap {

    private record Handler(Listener listener, Method method, EventPriority priority) {}

    private final File dir;
    private final PrintStream out;
    // 唯一的主线程，每 tick 50 毫秒
    private final ScheduledExecutorService mainThread =
            Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final ExecutorService chatThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "Async Chat Thread"));
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, OnlinePlayer> players = new ConcurrentHashMap<>();
    private final Map<String, Integer> addresses = new HashMap<>();
    // "类型 目标" → 到期时间，null 为永久
    private final Map<String, Date> bans = new HashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(Component message) { print("[console] " + plain(message)); }
    };

    public StandInServer(File dir, PrintStream out) {
        this.dir = dir;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                server.handle(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        server.stop();
    }

    /** 加载并在主线程上启用 plugins/ 下的所有插件 JAR */
    public void start() throws Exception {
        Bukkit.setServer(this);
        // Jars are enabled in listFiles order, which is unspecified, while Bukkit orders loading
        // by plugin.yml depend and softdepend and calls onLoad first.
        File[] jars = new File(dir, "plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            YamlConfiguration description;
            try (JarFile file = new JarFile(jar)) {
                description = YamlConfiguration.loadConfiguration(new InputStreamReader(
                        file.getInputStream(file.getEntry("plugin.yml")), StandardCharsets.UTF_8));
            }
            ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main"))
                    .getDeclaredConstructor().newInstance();
            String name = description.getString("name");
            plugin.init(this, new File(dir, "plugins/" + name), name);
            mainThread.submit(plugin::onEnable).get();
            plugins.add(plugin);
            print("[server] enabled " + name);
        }
    }

    public void stop() throws Exception {
        // Plugins are disabled in the order they were enabled, while Bukkit disables them in
        // reverse.
        for (JavaPlugin plugin : plugins) mainThread.submit(plugin::onDisable).get();
        mainThread.shutdownNow();
        chatThread.shutdownNow();
        mainThread.awaitTermination(5, TimeUnit.SECONDS);
        print("[server] stopped");
    }

    /** 处理一行控制台输入，并等到它在主线程上排下的任务都执行完 */
    public void handle(String line) throws Exception {
        String[] words = line.trim().split(" +", 3);
        String rest = words.length > 2 ? words[2] : "";
        OnlinePlayer player = words.length > 1 ? players.get(words[1]) : null;
        if (words[0].matches("chat|cmd|quit") && player == null) {
            print("[server] no such player: " + (words.length > 1 ? words[1] : ""));
            return;
        }
        switch (words[0]) {
            case "" -> { }
            case "join" -> mainThread.submit(() -> join(words[1], rest)).get();
            case "chat" -> {
                AsyncChatEvent event = new AsyncChatEvent(player, Component.text(rest));
                chatThread.submit(() -> callEvent(event)).get();
                if (!event.isCancelled()) print("<" + player.getName() + "> " + rest);
            }
            case "cmd" -> mainThread.submit(() -> runCommand(player, rest)).get();
            case "quit" -> mainThread.submit(() -> quit(player)).get();
            default -> mainThread.submit(() -> runCommand(console, line.trim())).get();
        }
        mainThread.submit(() -> { }).get();
    }

    private void join(String name, String permissions) {
        String ip = "127.0.0." + addresses.computeIfAbsent(name, key -> addresses.size() + 2);
        if (isBanned(BanList.Type.NAME, name) || isBanned(BanList.Type.IP, ip)) {
            print("[refused " + name + "] banned");
            return;
        }
        players.put(name, new OnlinePlayer(name, new InetSocketAddress(ip, 25565),
                new HashSet<>(Arrays.asList(permissions.split(" ")))));
        print("[join " + name + "] " + ip);
    }

    private boolean isBanned(BanList.Type type, String target) {
        String key = type + " " + target;
        return bans.containsKey(key) && (bans.get(key) == null || bans.get(key).after(new Date()));
    }

    private void quit(OnlinePlayer player) {
        callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName());
        print("[quit " + player.getName() + "]");
    }

    private void runCommand(CommandSender sender, String line) {
        if (!execute(sender, line)) sender.sendMessage(Component.text("Unknown command: " + line));
    }

    private boolean execute(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) return false;
        // Exceptions from execute propagate as thrown, while Bukkit's command map wraps them in a
        // CommandException.
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** 按优先级依次调用参数类型匹配的监听方法 */
    private Void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // The first failing handler aborts the event and skips the rest, while Bukkit logs
                // the exception and still calls the remaining handlers.
                throw new IllegalStateException("事件处理出错: " + handler.method(), e);
            }
        }
        return null;
    }

    private void print(String line) {
        out.println(line);
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        };
    }

    // ========== Server ==========

    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public CommandMap getCommandMap() { return this; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        print("[dispatch] " + commandLine);
        return execute(sender, commandLine);
    }

    @Override
    public int broadcast(Component message) {
        print("[broadcast] " + plain(message));
        // No player receives the message and no permission is checked, so every online player is
        // counted, while Paper delivers it only to holders of the broadcast permission.
        return players.size();
    }

    @Override
    public BanList getBanList(BanList.Type type) {
        return (target, reason, expires, source) -> {
            // Bans live only in memory and source is ignored, while Bukkit's ban lists are stored
            // on disk.
            bans.put(type + " " + target, expires);
            print("[ban " + type + " " + target + "] " + reason
                    + (expires == null ? " (forever)" : " (until " + expires.toInstant() + ")"));
        };
    }

    // ========== BukkitScheduler / PluginManager / CommandMap ==========

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        // The plugin argument is ignored, while Bukkit rejects tasks from a disabled plugin with
        // IllegalPluginAccessException.
        mainThread.execute(logged(task));
    }

    @Override
    public void runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        mainThread.scheduleAtFixedRate(logged(task), delayTicks * 50, periodTicks * 50, TimeUnit.MILLISECONDS);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, so a non-public @EventHandler is never called, while
        // Bukkit also registers the class's own non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null) handlers.add(new Handler(listener, method, annotation.priority()));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        // Existing labels are overwritten and true is always returned, while Bukkit's command map
        // leaves most taken labels with their first owner and returns false.
        commands.put(fallbackPrefix + ":" + command.getName().toLowerCase(), command);
        commands.put(command.getName().toLowerCase(), command);
        command.getAliases().forEach(alias -> commands.put(alias.toLowerCase(), command));
        return true;
    }

    @Override public Map<String, Command> getKnownCommands() { return commands; }

    /** 在线玩家：收到的消息与被踢出都打印出来 */
    private class OnlinePlayer implements Player {

        private final String name;
        private final UUID uuid;
        private final InetSocketAddress address;
        private final Set<String> permissions;

        OnlinePlayer(String name, InetSocketAddress address, Set<String> permissions) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.address = address;
            this.permissions = permissions;
        }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return uuid; }
        @Override public InetSocketAddress getAddress() { return address; }
        /**
         * Only permission names given at join count, while Bukkit also grants unset permissions by
         * their declared default, such as to operators.
         */
        @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }
        @Override public void sendMessage(Component message) { print("[to " + name + "] " + plain(message)); }

        @Override
        public void kick(Component message) {
            if (players.get(name) != this) return;
            print("[kick " + name + "] " + plain(message));
            quit(this);
        }
    }
}
