/*
 * Test harness. It copies the plugin JAR into a temporary server folder, writes config.yml if one
 * is given, starts a StandInServer whose output goes to an in-memory buffer, and feeds it console
 * lines. run returns only the output printed during that call. restart starts a new server over
 * the same folder, so files written by the plugin are kept.
 */
package com.example.paperchatlimiter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import standin.StandInServer;

/**
 * 测试辅助：在临时目录中用替身服务端加载插件 JAR（由 target/classes 打包），逐行输入控制台命令。
 */
final class TestServer implements AutoCloseable {

    /**
     * The JAR is built once and shared by every test in the same JVM.
     */
    private static Path pluginJar;

    final Path data;
    private final Path dir;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    /** config 写入 plugins/PaperChatLimiter/config.yml，未写的键取默认值；null 表示不写 */
    TestServer(Path dir, String config) throws Exception {
        this.dir = dir;
        this.data = dir.resolve("plugins/PaperChatLimiter");
        Files.createDirectories(data);
        // Files.copy fails if the target already exists, so each TestServer needs a fresh folder,
        // such as a @TempDir.
        Files.copy(pluginJar(), dir.resolve("plugins/PaperChatLimiter.jar"));
        if (config != null) Files.writeString(data.resolve("config.yml"), config);
        start();
    }

    private void start() throws Exception {
        // Auto-flush pushes each printed line into the buffer, which is shared across restarts so
        // that run's offsets stay valid.
        server = new StandInServer(dir.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start();
    }

    void restart() throws Exception {
        server.stop();
        start();
    }

    /** 依次处理各行，返回期间打印的内容 */
    String run(String... lines) throws Exception {
        // The offset is taken before any line is handled, so earlier output is left out of the
        // result.
        int from = output.size();
        for (String line : lines) server.handle(line);
        return new String(output.toByteArray(), from, output.size() - from, StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }

    private static synchronized Path pluginJar() throws IOException {
        if (pluginJar != null) return pluginJar;
        pluginJar = Files.createTempFile("PaperChatLimiter", ".jar");
        Path classes = Path.of("target/classes");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(pluginJar));
             Stream<Path> files = Files.walk(classes)) {
            // The cast lets a stream be iterated with a for-each loop while try-with-resources
            // still closes the walk.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // JAR entry names need forward slashes, so Windows separators are replaced.
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, jar);
            }
        }
        return pluginJar;
    }
}
