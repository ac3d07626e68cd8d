/*
 * Tests spam detection: VL actions, warnings and a mute when VL is off, warnings cleared by
 * quitting, and VL decay allowing an action to fire again.
 */
package com.example.paperchatlimiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 刷屏检测：VL 动作、无 VL 时的警告与禁言、离开后警告清零、VL 衰减 */
class SpamTest {

    /**
     * Zero cooldowns ensure that only spam detection blocks the repeated messages.
     */
    private static final String NO_COOLDOWN = "cooldown: {seconds: 0, duplicate-seconds: 0}\n";

    @Test
    void repeatsReachingTheThresholdRunEachVLActionOnce(@TempDir Path dir) throws Exception {
        String config = NO_COOLDOWN + """
                vl:
                  actions:
                    - {threshold: 5, action: warn}
                    - {threshold: 10, action: 'command:note {player} {vl}', commands: ['log {player} {total}']}
                    - {threshold: 10, action: broadcast, duration: 60}
                """;
        try (TestServer server = new TestServer(dir, config)) {
            String out = server.run("join Admin chatlimiter.notify", "join Steve",
                    "chat Steve spam", "chat Steve Spam", "chat Steve spam");
            assertEquals(2, out.split("<Steve>", -1).length - 1);
            assertTrue(out.contains("[to Steve] [聊天限制] Steve，请勿刷屏！警告 3/VL:5"));
            assertTrue(out.contains("[to Admin] [聊天限制] Steve 刷屏（重复 3 次）"));
            // The fourth repeat is the second violation. It brings VL to 10 and the total to 2, so
            // the threshold 10 actions run with {vl} 10 and {total} 2.
            out = server.run("chat Steve spam", "chat Steve spam");
            assertTrue(out.contains("[dispatch] note Steve 10"));
            assertTrue(out.contains("[dispatch] log Steve 2"));
            assertTrue(out.contains("[broadcast] [聊天限制] Steve 因刷屏被禁言 1分钟"));
            assertFalse(out.contains("请勿刷屏") || out.contains("<Steve>"));
            // The fifth repeat also violates, but the note command appears only once because the
            // last triggered threshold is already 10.
            assertEquals(1, out.split("\\[dispatch] note", -1).length - 1);
        }
    }

    @Test
    void withoutVLWarningsThenMuteAndQuitForgetsWarnings(@TempDir Path dir) throws Exception {
        // With VL off, repeated spam is handled by warnings first and then a mute. The custom
        // command receives the mute length in seconds.
        String config = NO_COOLDOWN + """
                vl: {enabled: false}
                mute: {warn-cooldown-seconds: 0, custom-command: 'mutecmd {player} {duration-seconds}'}
                """;
        try (TestServer server = new TestServer(dir, config)) {
            String out = server.run("join Steve", "chat Steve spam", "chat Steve spam", "chat Steve spam",
                    "quit Steve", "join Steve", "chat Steve spam");
            // The first warning appears once before the quit and once after the rejoin, which
            // shows that quitting cleared the warning count.
            assertEquals(2, out.split("请勿刷屏！警告 1/2", -1).length - 1);
            // The next repeat is the second warning, so it mutes Steve for 5 minutes and passes
            // 300 to the custom command.
            out = server.run("chat Steve spam");
            assertTrue(out.contains("[to Steve] [聊天限制] 你因刷屏被禁言 5分钟"));
            assertTrue(out.contains("[dispatch] mutecmd Steve 300"));
        }
    }

    @Test
    void decayLetsAnActionFireAgain(@TempDir Path dir) throws Exception {
        // Decay runs every second, lowering VL by 10 down to 0.
        String config = NO_COOLDOWN + """
                vl:
                  decay: {interval-seconds: 1, amount: 10, min-vl: 0}
                  actions:
                    - {threshold: 5, action: warn}
                """;
        try (TestServer server = new TestServer(dir, config)) {
            String out = server.run("join Steve", "chat Steve spam", "chat Steve spam", "chat Steve spam");
            // The 1.5-second sleep lets decay run, which drops VL below 5 and resets the last
            // threshold. The warn action can then fire a second time.
            Thread.sleep(1500);
            out += server.run("chat Steve spam");
            assertEquals(2, out.split("请勿刷屏", -1).length - 1);
        }
    }
}
