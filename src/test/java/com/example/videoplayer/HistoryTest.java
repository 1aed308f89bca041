/*
 * Checks the short-drama watch history: the HistoryActivity list and the ShortDramaHistoryManager
 * store behind it. JUnit runs the base setup's @Before, which drops the store's singleton, before
 * this class's own, which then empties the store so each test starts blank. One test fills the
 * store and works the list's delete, resume and clear-all actions; the other checks order, one
 * entry per drama, the fifty-entry cap and reloading from prefs.
 */
package com.example.videoplayer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.model.ShortDramaHistoryItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HistoryTest extends AppTestBase {
    private ShortDramaHistoryManager store;

    @Before
    public void clearStore() {
        store = ShortDramaHistoryManager.getInstance(RuntimeEnvironment.getApplication());
        store.clearAll();
    }

    @Test
    public void historyListsResumesDeletesAndClears() {
        // Arguments are drama id, title, cover, episode index, episode total and progress in ms;
        // added in this order, so 2001 is newest and listed first.
        store.addHistory(2003, "重生之我是大小姐", "upload/duanju/2003.jpg", 0, 4, 0);
        store.addHistory(2002, "逆袭之路", "upload/duanju/2002.jpg", 1, 5, 3000);
        store.addHistory(2001, "总裁的契约甜妻", "upload/duanju/2001.jpg", 2, 4, 15000);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView rv = history.findViewById(R.id.rv_history);
        View empty = history.findViewById(R.id.tv_empty);
        assertEquals(Arrays.asList("总裁的契约甜妻", "逆袭之路", "重生之我是大小姐"), shownItemTexts(rv, R.id.tv_title));
        // The stored index counts from zero: index 2 of 4 reads "第3集 / 共4集".
        assertEquals(Arrays.asList("第3集 / 共4集", "第2集 / 共5集", "第1集 / 共4集"), shownItemTexts(rv, R.id.tv_progress));
        assertEquals(View.GONE, empty.getVisibility());

        // Deleting the middle entry, 逆袭之路, removes it from the shown list at once.
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_delete).performClick();
        assertEquals(Arrays.asList("总裁的契约甜妻", "重生之我是大小姐"), shownItemTexts(rv, R.id.tv_title));

        // Tapping an entry resumes that drama at its stored episode index and progress.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent resume = next(history, ShortDramaPlayerActivity.class);
        assertEquals(2001, resume.getIntExtra("video_id", 0));
        assertEquals(2, resume.getIntExtra("resume_episode", -1));
        assertEquals(15000L, resume.getLongExtra("resume_progress", 0));
        ActivityController<ShortDramaPlayerActivity> player = Robolectric.buildActivity(ShortDramaPlayerActivity.class, resume).setup();
        waitUntil(() -> text(player.get(), R.id.tv_video_title).equals("总裁的契约甜妻"));
        assertEquals("第3集", text(player.get(), R.id.tv_episode_number));
        // Takes the player activity through the rest of its lifecycle before the history screen is
        // used again.
        player.pause().stop().destroy();

        history.findViewById(R.id.tv_clear_all).performClick();
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void storeKeepsNewestFirstOnePerDramaAtMostFiftyAcrossRestart() throws Exception {
        // 52 dramas against a cap of 50: the two oldest, 1 and 2, are dropped.
        for (int id = 1; id <= 52; id++) {
            store.addHistory(id, "剧" + id, "", 0, 4, 0);
        }
        // Re-adding 10 moves it to the front with its new progress instead of adding a second
        // entry.
        store.addHistory(10, "剧10", "", 3, 4, 9000);
        store.removeHistory(52);
        // 10, then 51 and 50, then 49 down to 3 without 10: 3 + 46 = 49 entries after 52 is
        // removed.
        List<Integer> expected = new ArrayList<>(Arrays.asList(10, 51, 50));
        for (int id = 49; id >= 3; id--) {
            if (id != 10) expected.add(id);
        }
        assertEquals(expected, ids(store.getAllHistory()));

        // Dropping the singleton makes getInstance reload from prefs, as after a restart.
        clearSingleton(ShortDramaHistoryManager.class);
        ShortDramaHistoryManager restarted = ShortDramaHistoryManager.getInstance(RuntimeEnvironment.getApplication());
        List<ShortDramaHistoryItem> kept = restarted.getAllHistory();
        assertEquals(expected, ids(kept));
        // Episode index and progress survive the reload, not only the ids and their order.
        assertEquals(3, kept.get(0).getEpisodeIndex());
        assertEquals(9000L, kept.get(0).getProgress());
    }

    private static List<Integer> ids(List<ShortDramaHistoryItem> items) {
        List<Integer> out = new ArrayList<>();
        for (ShortDramaHistoryItem i : items) out.add(i.getVideoId());
        return out;
    }
}
