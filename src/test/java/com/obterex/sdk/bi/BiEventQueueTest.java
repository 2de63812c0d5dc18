/*
 * Tests the analytics event queue against the collector handler on the test server. Lines are
 * added per event tag and held until a threshold or a forced flush. They are then posted in
 * batches under the app tag plus that stream's suffix. Lines can also be saved to and restored
 * from local storage under the tag's name. Each test builds its own queue with a key and a
 * threshold, and filters the collector's posts by a name prefix so that posts from other tests are
 * ignored.
 */
package com.obterex.sdk.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.TestGame;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.stub.LogCollectorHandler;
import com.obterex.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BiEventQueueTest {
    private static final String TAG = LogCollectorHandler.BI_APP_TAG;

    @Before
    public void setUp() throws Exception {
        TestGame.install();
    }

    private static BiEventQueue queue(String key, int threshold) {
        // The key decides whether the collector accepts the posts, and the threshold is the count
        // of lines that triggers a send.
        return new BiEventQueue(TAG, key, "2.0", StubServer.get().url(LogCollectorHandler.PATH), threshold);
    }

    private static String line(String name) {
        return "{\"event\":\"" + name + "\"}";
    }

    /** The posts under the tag that hold lines of this test (their names start with the prefix). */
    private static List<List<String>> posts(String tag, String prefix) {
        List<List<String>> found = new ArrayList<>();
        for (List<String> post : LogCollectorHandler.posts(tag)) {
            // Matches the quote before the prefix, so a post counts only if one of its lines has a
            // name starting with that prefix.
            if (post.stream().anyMatch(l -> l.contains("\"" + prefix))) {
                found.add(post);
            }
        }
        return found;
    }

    @Test
    public void aQueueIsSentWhenItReachesItsThresholdUnderItsOwnTag() throws Exception {
        BiEventQueue queue = queue(LogCollectorHandler.BI_APP_KEY, 3);
        queue.add(EventTag.Custom, line("th_1"));
        queue.add(EventTag.Custom, line("th_2"));
        // The core line is counted on its own tag, so the custom tag reaches three only with th_3
        // and sends one ordered post, while the single core line stays queued.
        queue.add(EventTag.Core, line("th_core"));
        queue.add(EventTag.Custom, line("th_3"));
        TestGame.await(() -> !posts(TAG + ".custom", "th_").isEmpty());
        assertEquals(List.of(List.of(line("th_1"), line("th_2"), line("th_3"))), posts(TAG + ".custom", "th_"));
        assertTrue(posts(TAG + ".core", "th_").isEmpty());
    }

    @Test
    public void aFlushSendsBatchesOfFiftyOnce() throws Exception {
        BiEventQueue queue = queue(LogCollectorHandler.BI_APP_KEY, 500);
        for (int i = 0; i < 120; i++) {
            queue.add(EventTag.Finance, line("batch_" + i));
        }
        // With a threshold of 500 nothing is sent until the flush, and 120 lines split into 50, 50
        // and 20. The second flush finds nothing left and must add no post.
        queue.forceFlush();
        queue.forceFlush();
        TestGame.await(() -> posts(TAG + ".finance", "batch_").size() == 3);
        // The pause gives any extra post time to arrive before the count of three is trusted, and
        // the sizes are sorted because batches may land in any order.
        Thread.sleep(300);
        List<Integer> sizes = new ArrayList<>();
        posts(TAG + ".finance", "batch_").forEach(post -> sizes.add(post.size()));
        sizes.sort(null);
        assertEquals(List.of(20, 50, 50), sizes);
    }

    @Test
    public void linesOfARefusedPostArePutBackAndSentLater() throws Exception {
        // The wrong key makes the collector refuse the post that the threshold of 2 triggers.
        // saveAll is polled until the refused lines are back and written under the Custom tag
        // name.
        BiEventQueue queue = queue("not-the-key", 2);
        queue.add(EventTag.Custom, line("back_1"));
        queue.add(EventTag.Custom, line("back_2"));
        BiEventQueue refused = queue;
        TestGame.await(() -> {
            refused.saveAll();
            return LocalStorageUtils.retrieve(EventTag.Custom.name(), "").contains("back_");
        });
        String saved = LocalStorageUtils.retrieve(EventTag.Custom.name(), "");
        assertTrue(saved, saved.contains("back_1") && saved.contains("back_2"));
        assertTrue(posts(TAG + ".custom", "back_").isEmpty());

        // A queue with the right key restores the saved lines and, at its threshold of 2, sends
        // both in one post.
        queue = queue(LogCollectorHandler.BI_APP_KEY, 2);
        queue.restoreAll();
        TestGame.await(() -> !posts(TAG + ".custom", "back_").isEmpty());
        assertEquals(2, posts(TAG + ".custom", "back_").get(0).size());
    }

    @Test
    public void actionLinesAreSavedAndSentAsActions() throws Exception {
        // The action threshold is set through the SDK's static field rather than through the
        // queue's own threshold.
        ObterexSdk.biActionLogThreshold = 5;
        BiEventQueue queue = queue(LogCollectorHandler.BI_APP_KEY, 5);
        queue.addActionLog(line("act_1"));
        queue.add(EventTag.Custom, line("act_custom"));
        queue.saveAll();
        // The action line is saved on its own under the Action name, apart from the custom line.
        assertEquals(line("act_1"), LocalStorageUtils.retrieve(EventTag.Action.name(), null));

        queue.restoreAll();
        // After the restore, a forced flush sends each list to its own stream.
        queue.forceFlush();
        TestGame.await(() -> !posts(TAG + ".action", "act_").isEmpty());
        assertEquals(List.of(List.of(line("act_1"))), posts(TAG + ".action", "act_"));
        TestGame.await(() -> !posts(TAG + ".custom", "act_").isEmpty());
        assertEquals(List.of(List.of(line("act_custom"))), posts(TAG + ".custom", "act_"));
    }
}
