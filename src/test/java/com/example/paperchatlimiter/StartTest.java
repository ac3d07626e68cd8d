/*
 * Smoke test: with no config written, enabling creates the default config.yml and the zh_cn
 * language file, and ordinary chat is broadcast.
 */
package com.example.paperchatlimiter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void enablesWritesDefaultsAndLetsChatThrough(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, null)) {
            assertTrue(Files.exists(server.data.resolve("config.yml")));
            assertTrue(Files.exists(server.data.resolve("lang/zh_cn.yml")));
            assertTrue(server.run("join Steve", "chat Steve hello").contains("<Steve> hello"));
        }
    }
}
