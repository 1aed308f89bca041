/*
 * Tests the search and rank screens against the test server. The search tests check the like and
 * recommendation lists shown before any query, and the results for a query. They check that actor
 * chips open and close a panel of that actor's videos, and that late or failing answers leave no
 * stale panel on a reused row. Empty, failed and refused searches fall back to the
 * recommendations. The rank tests check the type chips, the period tabs and their ordering, the
 * chip colours, and that a failed reload keeps the last list. Both search() and click() act and
 * then settle, so async answers are applied before the asserts.
 */
package com.example.videoplayer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.videoplayer.adapter.SearchResultAdapter;
import com.example.videoplayer.model.VideoItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchRankTest extends AppTestBase {
    /**
     * Titles shown when there is no query or the search finds nothing.
     */
    private static final List<String> RECOMMEND = Arrays.asList("开心假日", "山海小侠", "首尔恋曲");
    /**
     * Results for the actor keyword, in the order the server returns them.
     */
    private static final List<String> ZHANG_WEI = Arrays.asList("铁拳行动", "长河之上", "星际归途");

    /**
     * The keyword is passed as given, so any trimming is left to the screen.
     */
    private static void search(SearchActivity a, String keyword) {
        ((EditText) a.findViewById(R.id.et_search)).setText(keyword);
        a.findViewById(R.id.iv_search).performClick();
        settle();
    }

    @Test
    public void searchShowsLikesRecommendationsResultsAndShortcuts() {
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        settle();
        RecyclerView like = a.findViewById(R.id.rv_like);
        RecyclerView results = a.findViewById(R.id.rv_search_result);
        List<String> likes = Arrays.asList("长河之上", "星际归途", "铁拳行动", "欢乐大本营");
        assertEquals(likes, itemTexts(like, R.id.tv_title));
        assertEquals("为你推荐", text(a, R.id.tv_result_title));
        assertEquals(RECOMMEND, itemTexts(results, R.id.tv_title));

        // Refreshing the likes against this server gives back the same four titles.
        a.findViewById(R.id.iv_refresh_like).performClick();
        settle();
        assertEquals(likes, itemTexts(like, R.id.tv_title));

        // The surrounding spaces are trimmed, and result rows are numbered from 1.
        search(a, " 张伟 ");
        assertEquals("检索结果如下：", text(a, R.id.tv_result_title));
        assertEquals(ZHANG_WEI, itemTexts(results, R.id.tv_title));
        assertEquals(Arrays.asList("1", "2", "3"), itemTexts(results, R.id.tv_index));
        // The cover of the second row opens the detail screen for its video, 1006.
        results.getChildAt(1).findViewById(R.id.iv_cover).performClick();
        Intent detail = next(a, VideoDetailActivity.class);
        assertEquals(1006, detail.getIntExtra("video_id", 0));

        a.findViewById(R.id.ll_rank).performClick();
        next(a, RankActivity.class);
        a.findViewById(R.id.ll_new).performClick();
        // The new-releases shortcut is checked only through the fragment extra "special" on the
        // next started intent.
        assertEquals("special", next(a).getStringExtra("fragment"));
        a.findViewById(R.id.ll_category).performClick();
        Intent category = next(a, CategoryListActivity.class);
        assertEquals(2, category.getIntExtra("typeId", 0));
        assertEquals("电视剧", category.getStringExtra("title"));
        a.findViewById(R.id.ll_short_drama).performClick();
        next(a, ShortDramaHomeActivity.class);
    }

    @Test
    public void resultActorOpensAndClosesTheirVideos() throws Exception {
        // Starting with a keyword extra runs that search when the screen is created.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("keyword", "张伟");
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        settle();
        RecyclerView results = a.findViewById(R.id.rv_search_result);
        assertEquals(ZHANG_WEI, itemTexts(results, R.id.tv_title));
        View row = results.getChildAt(0);
        ViewGroup actors = row.findViewById(R.id.ll_actors);
        // Actor chips load after the row is bound, so their count is waited for. Each chip's
        // second child holds the name.
        waitUntil(() -> actors.getChildCount() == 2);
        assertEquals("李娜", ((TextView) ((ViewGroup) actors.getChildAt(1)).getChildAt(1)).getText().toString());

        actors.getChildAt(1).performClick();
        settle();
        LinearLayout panel = row.findViewById(R.id.ll_actor_videos);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("李娜 的相关视频", ((TextView) panel.getChildAt(0)).getText().toString());
        // The panel's list is not laid out here, so each title is read by creating and binding a
        // holder per position and taking the item view's second child.
        RecyclerView works = (RecyclerView) panel.getChildAt(1);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < works.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = works.getAdapter().createViewHolder(works, 0);
            ((RecyclerView.Adapter<RecyclerView.ViewHolder>) works.getAdapter()).bindViewHolder(h, i);
            titles.add(((TextView) ((ViewGroup) h.itemView).getChildAt(1)).getText().toString());
        }
        assertEquals(Arrays.asList("青春日记", "欢乐大本营", "开心假日", "铁拳行动"), titles);

        // Tapping the same actor again hides the panel.
        actors.getChildAt(1).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        // Two quick taps: the first actor's failed call must not wipe the second actor's panel.
        pointAppAt(closedUrl());
        // The server is restored between the taps, so only the first actor's call fails. The panel
        // must end up showing the second actor and three videos.
        actors.getChildAt(1).performClick();
        pointAppAt(server.getBaseUrl());
        actors.getChildAt(0).performClick();
        settle();
        assertEquals("张伟 的相关视频", ((TextView) panel.getChildAt(0)).getText().toString());
        assertEquals(3, ((RecyclerView) panel.getChildAt(1)).getAdapter().getItemCount());

        // With a panel open, a new search rebinds row 0 to another video. The panel on that reused
        // row must be hidden and emptied.
        actors.getChildAt(1).performClick();
        settle();
        search(a, "没有这部片");
        assertEquals(RECOMMEND.get(0), text(results.getChildAt(0), R.id.tv_title));
        LinearLayout rebound = results.getChildAt(0).findViewById(R.id.ll_actor_videos);
        assertEquals(View.GONE, rebound.getVisibility());
        assertEquals(0, rebound.getChildCount());

        // A holder rebound (to a video without id) while its detail and actor calls are in flight.
        List<VideoItem> two = Arrays.asList(new VideoItem(), new VideoItem());
        // Only the first item gets an id. The second has none, so binding it should leave the
        // actor area empty.
        two.get(0).setId(1001);
        // The click listener does nothing, because this adapter is driven by hand outside the
        // activity's list.
        SearchResultAdapter adapter = new SearchResultAdapter(a, two, v -> { });
        SearchResultAdapter.ViewHolder h = adapter.createViewHolder(results, 0);
        adapter.bindViewHolder(h, 0);
        settle();
        ViewGroup hActors = h.itemView.findViewById(R.id.ll_actors);
        pointAppAt(closedUrl());
        // This actor call fails. The holder is then rebound to 0 and to 1 before settle, so the
        // late answers arrive for a holder that now shows the item without an id. They must add no
        // chips and no panel rows.
        hActors.getChildAt(0).performClick();
        pointAppAt(server.getBaseUrl());
        adapter.bindViewHolder(h, 0);
        adapter.bindViewHolder(h, 1);
        settle();
        assertEquals(0, hActors.getChildCount());
        assertEquals(0, ((ViewGroup) h.itemView.findViewById(R.id.ll_actor_videos)).getChildCount());
    }

    @Test
    public void emptyFailedOrRefusedSearchShowsRecommendations() {
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
        settle();
        RecyclerView results = a.findViewById(R.id.rv_search_result);

        search(a, "没有这部片");
        assertEquals("为你推荐", text(a, R.id.tv_result_title));
        assertEquals(RECOMMEND, itemTexts(results, R.id.tv_title));

        // Each pair is a base URL and its expected toast: a server path with no API gives the
        // search failure text, and an unreachable address gives the network failure text.
        String[][] failures = {{server.getBaseUrl() + "missing/", "搜索失败"}, {"http://127.0.0.1:1/", "网络请求失败"}};
        for (String[] failure : failures) {
            // A good search runs first, so the fallback is seen replacing real results rather than
            // the start-up list.
            pointAppAt(server.getBaseUrl());
            search(a, "张伟");
            assertEquals(ZHANG_WEI, itemTexts(results, R.id.tv_title));
            pointAppAt(failure[0]);
            search(a, "张伟");
            assertEquals(failure[1], ShadowToast.getTextOfLatestToast());
            assertEquals("为你推荐", text(a, R.id.tv_result_title));
            assertEquals(RECOMMEND, itemTexts(results, R.id.tv_title));
        }
    }

    /**
     * Lets the request started by the click finish before the caller asserts.
     */
    private static void click(View v) {
        v.performClick();
        settle();
    }

    @Test
    public void rankShowsTypeChipsTabsAndRankedList() {
        RankActivity a = Robolectric.buildActivity(RankActivity.class, new Intent()).setup().get();
        settle();
        RecyclerView rv = a.findViewById(R.id.rv_rank);
        // The chips come from the server's type list, with the all chip first.
        assertEquals(Arrays.asList("全部", "电影", "动作片", "喜剧片", "科幻片", "电视剧", "国产剧", "韩剧", "美剧", "动漫", "国产动漫", "综艺"),
                childTexts(a.findViewById(R.id.ll_categories)));
        assertEquals(Arrays.asList("星际归途", "长河之上", "夜色追踪", "铁拳行动", "首尔恋曲", "边城风云", "山海小侠",
                "雨夜追凶", "机甲少年", "开心假日", "欢乐大本营", "青春日记", "笑林小子", "歌声嘹亮"), itemTexts(rv, R.id.tv_title));
        // Rank numbers start at 1.
        assertEquals("1", text(rv.getChildAt(0), R.id.tv_rank));

        click(a.findViewById(R.id.tv_week));
        assertEquals(Arrays.asList("欢乐大本营", "青春日记", "长河之上", "夜色追踪", "山海小侠", "雨夜追凶", "首尔恋曲",
                "铁拳行动", "开心假日", "星际归途", "歌声嘹亮", "边城风云", "机甲少年", "笑林小子"), itemTexts(rv, R.id.tv_title));

        LinearLayout ll = a.findViewById(R.id.ll_categories);
        // Chip 5 is the TV series chip. Selecting it colours it #FF9800, returns the first chip to
        // white and filters the list to four titles.
        click(ll.getChildAt(5));
        assertEquals(Color.parseColor("#FF9800"), ((TextView) ll.getChildAt(5)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) ll.getChildAt(0)).getCurrentTextColor());
        assertEquals(Arrays.asList("青春日记", "长河之上", "夜色追踪", "首尔恋曲"), itemTexts(rv, R.id.tv_title));

        // Switching the period keeps the chosen chip and only reorders the same four titles.
        click(a.findViewById(R.id.tv_month));
        assertEquals(Arrays.asList("长河之上", "青春日记", "首尔恋曲", "夜色追踪"), itemTexts(rv, R.id.tv_title));

        rv.getChildAt(0).performClick();
        Intent detail = next(a, VideoDetailActivity.class);
        assertEquals(1006, detail.getIntExtra("video_id", 0));
        assertEquals("长河之上", detail.getStringExtra("videoTitle"));
    }

    @Test
    public void rankWithoutServerShowsAllChipAndKeepsLastListOnFailure() {
        // With no server, the chip row holds only the all chip and the list is empty.
        pointAppAt("http://127.0.0.1:1/");
        RankActivity a = Robolectric.buildActivity(RankActivity.class, new Intent()).setup().get();
        settle();
        RecyclerView rv = a.findViewById(R.id.rv_rank);
        assertEquals(Arrays.asList("全部"), childTexts(a.findViewById(R.id.ll_categories)));
        assertEquals(0, rv.getAdapter().getItemCount());

        // With the server restored, a tab click loads the month list of all 14 titles.
        pointAppAt(server.getBaseUrl());
        click(a.findViewById(R.id.tv_month));
        List<String> month = itemTexts(rv, R.id.tv_title);
        assertEquals(14, month.size());
        assertEquals("欢乐大本营", month.get(0));

        // A failed reload leaves the previous list in place rather than clearing it.
        pointAppAt("http://127.0.0.1:1/");
        click(a.findViewById(R.id.tv_week));
        assertEquals(month, itemTexts(rv, R.id.tv_title));
    }
}
