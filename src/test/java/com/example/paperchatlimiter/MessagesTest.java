/*
 * Checks two things. An unknown language code falls back to zh_cn. Messages set in the config
 * override the language file and use the config's prefix, while messages that are not overridden
 * keep the language file's prefix.
 */
package com.example.paperchatlimiter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessagesTest {

    @Test
    void unknownLanguageFallsBackAndConfigOverridesUseThePrefix(@TempDir Path dir) throws Exception {
        String config = """
                lang: xx_yy
                messages: {prefix: '&6[限流] ', cooldown: '{prefix}慢一点，{time} 秒'}
                """;
        try (TestServer server = new TestServer(dir, config)) {
            // "b" arrives inside the default cooldown, so the overridden cooldown message is sent.
            // The bare command name produces the usage reply.
            String out = server.run("join Steve", "chat Steve a", "chat Steve b", "chatlimiter");
            assertTrue(out.contains("[to Steve] [限流] 慢一点，"));
            assertTrue(out.contains("[console] [聊天限制] 用法: /chatlimiter reload"));
        }
    }
}
