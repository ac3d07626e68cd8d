/*
 * End-to-end tests that feed console lines to a server through TestServer and check the printed
 * output. They cover the cooldown, duplicate cooldown, message-length and keyword-filter rules.
 * Each test writes its own config snippet, and keys it leaves out take their defaults.
 */
package com.example.paperchatlimiter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 冷却、重复消息冷却、消息长度与违禁词 */
class ChatRulesTest {

    @Test
    void cooldownThenDuplicateCooldown(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, null)) {
            // With the default config, the second message arrives inside the cooldown and is
            // blocked.
            String out = server.run("join Steve", "chat Steve hi", "chat Steve other");
            assertTrue(out.contains("[to Steve] [聊天限制] 发言太快了，请 "));
            assertFalse(out.contains("<Steve> other"));
            // Sleeping just over a second lets the plain cooldown run out, which the later check
            // that "other" passes relies on.
            Thread.sleep(1100);
            // "HI " matches the earlier "hi" once case and surrounding space are ignored, so it
            // hits the duplicate cooldown. "other" differs from it and passes.
            out = server.run("chat Steve HI ", "chat Steve other");
            assertTrue(out.contains("[to Steve] [聊天限制] 请勿重复发送相同的消息，请 2 秒后再试"));
            assertTrue(out.contains("<Steve> other"));
        }
    }

    @Test
    void tooLongMessageBansNameAndAddressAndTellsAdmins(@TempDir Path dir) throws Exception {
        // With max-chars 5, the six-character "123456" exceeds the limit and triggers a ban.
        try (TestServer server = new TestServer(dir, "message-length: {enabled: true, max-chars: 5, action: ban}")) {
            // Steve joins a second time to check that the ban refuses him.
            String out = server.run("join Admin chatlimiter.notify", "join Steve", "chat Steve 123456",
                    "join Steve");
            assertTrue(out.contains("[ban NAME Steve] 消息过长 (6/5 字符) (forever)"));
            // The address ban is checked alongside the name ban.
            assertTrue(out.contains("[ban IP 127.0.0.3]"));
            assertTrue(out.contains("[kick Steve] [聊天限制] 消息过长（6/5 字符），你已被封禁"));
            assertTrue(out.contains("[to Admin] [聊天限制] Steve 发送过长消息（6/5 字符）"));
            assertTrue(out.contains("[refused Steve] banned"));
        }
    }

    @Test
    void messageLengthSwitchedOffLetsLongMessagesThrough(@TempDir Path dir) throws Exception {
        try (TestServer server = new TestServer(dir, "message-length: {enabled: false, max-chars: 5, action: kick}")) {
            assertTrue(server.run("join Steve", "chat Steve 123456").contains("<Steve> 123456"));
        }
    }

    @Test
    void keywordMatchModesSeeThroughDisguises(@TempDir Path dir) throws Exception {
        // Zero cooldowns keep timing out of the way. Each keyword tests one match mode, and the
        // none action blocks the message without any notice.
        String config = """
                cooldown: {seconds: 0, duplicate-seconds: 0}
                keyword-filter:
                  keywords:
                    - {word: bad, action: warn}
                    - {word: hi, match-mode: EQUALS, action: none}
                    - {word: go, match-mode: STARTS_WITH, action: none}
                    - {word: 'x\\d+y', match-mode: REGEX, action: none}
                """;
        try (TestServer server = new TestServer(dir, config)) {
            String out = server.run("join Admin chatlimiter.notify", "join Steve",
                    "chat Steve b.\u0430\u200Bd!", "chat Steve hi there", "chat Steve HI", "chat Steve ago",
                    "chat Steve GO on", "chat Steve zx12y", "chat Steve xy");
            assertTrue(out.contains("[to Steve] [聊天限制] 消息包含违禁词 bad，请注意言行"));
            assertTrue(out.contains("[to Admin] [聊天限制] Steve 触发违禁词 bad，处理: warn"));
            assertTrue(out.contains("[console] [聊天限制] Steve 触发违禁词 bad"));
            // EQUALS lets "hi there" through, STARTS_WITH lets "ago" through, and REGEX does not
            // match "xy", so these lines pass.
            assertTrue(out.contains("<Steve> hi there") && out.contains("<Steve> ago") && out.contains("<Steve> xy"));
            // Matching ignores case for "HI" and "GO on", and REGEX finds x12y inside "zx12y", so
            // these lines are blocked.
            assertFalse(out.contains("<Steve> HI") || out.contains("<Steve> GO on") || out.contains("<Steve> zx12y"));
        }
    }

    @Test
    void keywordActionsTakeNumericDurations(@TempDir Path dir) throws Exception {
        // Plain numbers are read as seconds: 600 is shown as 10分钟, and 3600 gives a timed ban. The
        // command action fills {player} into the dispatched line.
        String config = """
                keyword-filter:
                  keywords:
                    - {word: shush, action: mute, duration: 600}
                    - {word: banme, action: ban, ban-duration: 3600, ban-reason: '{player} 说了 {keyword}'}
                    - {word: run, action: command, commands: ['jail {player}']}
                """;
        try (TestServer server = new TestServer(dir, config)) {
            String out = server.run("join Steve", "join Alex", "join Bob", "chat Steve shush", "chat Steve hi",
                    "chat Alex banme", "chat Bob run");
            assertTrue(out.contains("[to Steve] [聊天限制] 消息包含违禁词 shush，你被禁言 10分钟"));
            // After the mute, Steve's next message is blocked and the remaining time is shown.
            assertTrue(out.contains("[to Steve] [聊天限制] 你已被禁言，剩余 10分钟"));
            assertTrue(out.contains("[ban NAME Alex] Alex 说了 banme (until "));
            assertTrue(out.contains("[kick Alex] [聊天限制] 消息包含违禁词 banme，你已被封禁"));
            assertTrue(out.contains("[dispatch] jail Bob"));
        }
    }
}
