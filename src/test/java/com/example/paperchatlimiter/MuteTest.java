/*
 * Tests that mutes are enforced and can be bypassed by permission, that they end on time, that
 * they escalate, and that they survive a restart.
 */
package com.example.paperchatlimiter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 禁言的执行、绕过、到期、累进与跨重启保存 */
class MuteTest {

    @Test
    void mutedPlayersAreSilencedUnlessTheyMayBypass(@TempDir Path dir) throws Exception {
        String config = """
                bypass: {enabled: true}
                keyword-filter:
                  keywords:
                    - {word: quiet, action: mute, duration: 90m}
                    - {word: forever, action: mute, duration: permanent}
                """;
        try (TestServer server = new TestServer(dir, config)) {
            // Alice holds the bypass permission and bypass is enabled, so her mute does not stop
            // her messages.
            String out = server.run("join Steve", "join Alex", "join Alice chatlimiter.bypass.mute",
                    "chat Steve quiet", "chat Alex forever", "chat Alice quiet",
                    "chat Steve hi", "chat Alex hi", "chat Alice hi");
            // A duration of 90m is 5400 s, which formats as 1小时30分钟.
            assertTrue(out.contains("[to Steve] [聊天限制] 你已被禁言，剩余 1小时30分钟"));
            assertTrue(out.contains("[to Alex] [聊天限制] 你已被永久禁言"));
            assertFalse(out.contains("<Steve> hi") || out.contains("<Alex> hi"));
            assertTrue(out.contains("<Alice> hi"));
        }
    }

    @Test
    void mutesEndEscalateAndOutlastARestart(@TempDir Path dir) throws Exception {
        String config = """
                cooldown: {seconds: 0}
                keyword-filter:
                  keywords:
                    - {word: quiet, action: mute, duration: 1}
                """;
        try (TestServer server = new TestServer(dir, config)) {
            // The 1-second mute has expired after the 1.1-second sleep, so "back" passes.
            server.run("join Steve", "chat Steve quiet");
            Thread.sleep(1100);
            assertTrue(server.run("chat Steve back").contains("<Steve> back"));
            // The second mute is escalated. The assertion after the restart, showing 2 seconds
            // left, passes only if the default config lengthens the second mute beyond the
            // 1-second base and keeps it across the restart.
            server.run("chat Steve quiet", "quit Steve");
            server.restart();
            String out = server.run("join Steve", "chat Steve hi");
            assertTrue(out.contains("[to Steve] [聊天限制] 你已被禁言，剩余 2秒"));
        }
    }
}
