/*
 * Tests the admin command from the console and from a player. It also checks that keyword changes
 * are written back to config.yml and survive a reload and a restart.
 */
package com.example.paperchatlimiter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 主命令，以及关键词写回 config.yml 后重新读取 */
class CommandTest {

    @Test
    void keywordsAreAddedRemovedAndSavedAndAliasesFollowReload(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, "cooldown: {seconds: 0}")) {
            // "cl" is an alias in the default config. Steve lacks the admin permission, so his
            // reload is refused.
            String out = server.run("join Steve", "join Alex", "chatlimiter keyword add mute badword",
                    "chat Steve a badword here", "chat Steve hi", "cl keyword add warn foo bar",
                    "chatlimiter keyword remove badword", "chat Alex badword", "cmd Steve chatlimiter reload");
            assertTrue(out.contains("[console] [聊天限制] 已添加违禁词 badword，动作: mute"));
            assertTrue(out.contains("[to Steve] [聊天限制] 你已被禁言"));
            assertTrue(out.contains("[console] [聊天限制] 已添加 2 个违禁词"));
            assertTrue(out.contains("[console] [聊天限制] 已移除违禁词 badword"));
            assertTrue(out.contains("<Alex> badword"));
            assertTrue(out.contains("[to Steve] [聊天限制] 你没有权限使用此命令"));
            String saved = Files.readString(server.data.resolve("config.yml"));
            // The saved file holds the added words and not the removed one.
            assertTrue(saved.contains("word: foo") && saved.contains("word: bar") && !saved.contains("badword"));

            // Renaming the alias in the file and then reloading shows that the old alias is
            // replaced by the new name.
            Files.writeString(server.data.resolve("config.yml"), saved.replace("- cl", "- climit"));
            out = server.run("chatlimiter reload", "climit keyword remove foo", "chat Alex foo");
            assertTrue(out.contains("[console] [聊天限制] 已移除违禁词 foo"));
            assertTrue(out.contains("<Alex> foo"));
        }
    }

    @Test
    void savingKeywordsKeepsDurationsAndIgnoreCase(@TempDir Path dir) throws Exception {
        // Adding a keyword forces a save, and the restart then reads the result back. This checks
        // that per-keyword ignore-case and text durations survive the rewrite.
        String config = """
                cooldown: {seconds: 0}
                keyword-filter:
                  keywords:
                    - {word: Case, action: warn, ignore-case: false}
                    - {word: quiet, action: mute, duration: 10m}
                    - {word: banme, action: ban, ban-duration: 1h}
                """;
        try (TestServer server = new TestServer(dir, config)) {
            server.run("chatlimiter keyword add warn other");
            server.restart();
            String out = server.run("join Steve", "join Alex", "chat Steve case", "chat Steve Case",
                    "chat Steve quiet", "chat Steve hi", "chat Alex banme");
            // With ignore-case false, the lower-case "case" passes and the exact "Case" is
            // blocked.
            assertTrue(out.contains("<Steve> case"));
            assertFalse(out.contains("<Steve> Case"));
            assertTrue(out.contains("剩余 10分钟"));
            // A ban keyword without ban-reason uses the default reason text.
            assertTrue(out.contains("[ban NAME Alex] 发言包含违规内容 (until "));
        }
    }
}
