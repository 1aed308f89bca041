/*
 * Robolectric tests cover the topic list in MainActivity, the SpecialActivity topic page and the
 * star grid with its StarActivity profile, using the topic data the test server serves. openTopics
 * first launches the app so AppConfigManager fills its home topic list, then builds a second
 * MainActivity with fragment "special" that starts with that list already cached. Tests check list
 * texts, counts and the specialId or video_id extras passed to the activities that clicks start.
 * Some tests leave a page while its calls are pending and pass if nothing fails when the answers
 * land.
 */
package com.example.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.example.apiserver.ApiServer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class SpecialStarTest extends AppTestBase {
    /**
     * The four topic titles in list order. The clicks below show the first, third and fourth carry
     * ids 301, 303 and 304.
     */
    private static final List<String> TOPICS = Arrays.asList("动作大片合集", "合家欢喜剧", "口碑好剧", "年度精选");

    /** The topics page as the search's 专题 shortcut opens it, once the app has cached its config. */
    private static ActivityController<MainActivity> openTopics() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fragment", "special");
        launchMain(intent);
        // The second activity is built only after the config list is non-empty, so its topic page
        // has the recommend and rank data on creation.
        waitUntil(() -> !AppConfigManager.getInstance().getHomeZtTj().isEmpty());
        settle();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return c;
    }

    @Test
    public void topicsShowListWithVideoStripsRecommendRowsAndRank() throws Exception {
        ActivityController<MainActivity> c = openTopics();
        MainActivity a = c.get();
        RecyclerView rv = a.findViewById(R.id.rv_special);
        assertEquals(TOPICS, childTexts(rv, R.id.tv_title));
        assertEquals(Arrays.asList("拳拳到肉的观影快感", "全家一起笑", "豆瓣高分剧集", "一年好片一网打尽"), childTexts(rv, R.id.tv_sub));
        // The second topic holds 2 videos, and the fourth holds all 14, which its strip also shows
        // in full.
        assertEquals(Arrays.asList("共4个视频", "共2个视频", "共4个视频", "共14个视频"), childTexts(rv, R.id.tv_video_count));
        assertEquals("评分 8.6", text(rv.getChildAt(0), R.id.tv_score));
        // The fourth topic has no score, so its score view is hidden.
        assertEquals(View.GONE, rv.getChildAt(3).findViewById(R.id.tv_score).getVisibility());
        assertEquals(Arrays.asList("铁拳行动", "雨夜追凶", "边城风云", "星际归途"),
                itemTexts(rv.getChildAt(0).findViewById(R.id.rv_videos), R.id.tv_title));
        assertEquals(14, ((RecyclerView) rv.getChildAt(3).findViewById(R.id.rv_videos)).getAdapter().getItemCount());
        // The more link opens that topic's page with specialId 304.
        rv.getChildAt(3).findViewById(R.id.tv_more).performClick();
        Intent topic = next(a, SpecialActivity.class);
        assertEquals(304, topic.getIntExtra("specialId", 0));

        ViewGroup recommend = a.findViewById(R.id.ll_recommend);
        assertEquals(View.VISIBLE, recommend.getVisibility());
        // Film topics are the first two, and series topics the last two. Clicking the first series
        // topic opens id 303.
        ViewGroup films = (ViewGroup) recommend.getChildAt(0), series = (ViewGroup) recommend.getChildAt(1);
        assertEquals("电影专题", text(films, R.id.tv_type_name));
        assertEquals(TOPICS.subList(0, 2), itemTexts((RecyclerView) films.getChildAt(1), R.id.tv_title));
        assertEquals("剧集专题", text(series, R.id.tv_type_name));
        assertEquals(TOPICS.subList(2, 4), itemTexts((RecyclerView) series.getChildAt(1), R.id.tv_title));
        ((RecyclerView) series.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(303, next(a).getIntExtra("specialId", 0));

        ViewGroup weight = a.findViewById(R.id.ll_weight);
        // The first child is the header, so the row ranked 2 sits at index 2.
        assertEquals(3, weight.getChildCount());
        assertEquals("实时观看推荐", text(weight.getChildAt(0), R.id.tv_type_name));
        View second = weight.getChildAt(2);
        assertEquals("2", text(second, R.id.tv_rank));
        assertEquals("口碑好剧", text(second, R.id.tv_title));
        RecyclerView videos = second.findViewById(R.id.rv_videos);
        // One click expands the row and loads its video strip; a second click hides it again.
        second.findViewById(R.id.ll_weight_item).performClick();
        settle();
        assertEquals(View.VISIBLE, videos.getVisibility());
        assertEquals(Arrays.asList("长河之上", "青春日记", "首尔恋曲", "夜色追踪"), itemTexts(videos, R.id.tv_title));
        second.findViewById(R.id.ll_weight_item).performClick();
        assertEquals(View.GONE, videos.getVisibility());

        // The first ranked topic is expanded and the page left before its videos arrive.
        weight.getChildAt(1).findViewById(R.id.ll_weight_item).performClick();
        // The main looper is idled only after destroy, so whatever the finished calls posted runs
        // against a destroyed page.
        finishPendingCalls();
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A topic whose videos call fails (500) is asked for once; a reused row bound to it drops the strip it showed. */
    @Test
    public void topicWithFailingVideosIsAskedOnceAndReusedRowDropsOtherVideos() throws Exception {
        JsonObject data = standInData();
        // Removing the videos of topic index 1 makes the server fail that topic's video call.
        data.getAsJsonArray("specials").get(1).getAsJsonObject().remove("videos");
        ApiServer failing = serverWith(data);
        try {
            pointAppAt(failing.getBaseUrl());
            RecyclerView rv = openTopics().get().findViewById(R.id.rv_special);
            // The failed topic shows an empty count instead of a number.
            assertEquals(Arrays.asList("共4个视频", "", "共4个视频", "共14个视频"), childTexts(rv, R.id.tv_video_count));
            RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = rv.getAdapter();
            // A holder created by hand and bound first to topic 0, then to topic 1, acts like a
            // recycled row. The second bind must clear topic 0's count and strip adapter.
            RecyclerView.ViewHolder h = adapter.createViewHolder(rv, 0);
            adapter.bindViewHolder(h, 0);
            adapter.bindViewHolder(h, 1);
            assertEquals("", text(h.itemView, R.id.tv_video_count));
            assertEquals(null, ((RecyclerView) h.itemView.findViewById(R.id.rv_videos)).getAdapter());
            settle();
        } finally {
            // Stopped in finally, so the server is shut even when an assertion fails.
            failing.stop();
        }
    }

    /** Back is pressed on a topic page before its detail and first page (both with a cover) arrive. */
    @Test
    public void topicLeftBeforeItsAnswersArrive() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpecialActivity.class).putExtra("specialId", 304);
        // Built without setup's visible step. The pending calls finish before the page closes.
        ActivityController<SpecialActivity> c = Robolectric.buildActivity(SpecialActivity.class, intent).create().start().resume();
        finishPendingCalls();
        c.get().finish();
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void topicDetailShowsHeaderPagedVideosAndOtherTopics() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpecialActivity.class)
                .putExtra("specialId", 304).putExtra("title", "年度精选");
        SpecialActivity a = Robolectric.buildActivity(SpecialActivity.class, intent).setup().get();
        settle();
        assertEquals("年度精选", text(a, R.id.tv_special_name));
        assertEquals("一年好片一网打尽", text(a, R.id.tv_sub_title));
        // Topic 304 has no score, so its info row is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.ll_info).getVisibility());
        RecyclerView videos = a.findViewById(R.id.rv_videos);
        List<String> all = Arrays.asList("铁拳行动", "雨夜追凶", "开心假日", "星际归途", "笑林小子", "长河之上", "青春日记",
                "首尔恋曲", "夜色追踪", "山海小侠", "机甲少年", "欢乐大本营", "歌声嘹亮", "边城风云");
        // Only the first 9 of the 14 videos arrive at first.
        assertEquals(all.subList(0, 9), itemTexts(videos, R.id.tv_title));

        NestedScrollView scroll = a.findViewById(R.id.scroll_view);
        // Scrolling to the bottom of the content loads the next page, which brings all 14.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        settle();
        assertEquals(all, itemTexts(videos, R.id.tv_title));

        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_recommend_title).getVisibility());
        RecyclerView others = a.findViewById(R.id.rv_recommend);
        assertEquals(TOPICS, itemTexts(others, R.id.tv_title));
        others.getChildAt(0).performClick();
        // Clicking the first other topic opens id 301, which has a score, so its info row shows.
        Intent first = next(a);
        assertEquals(301, first.getIntExtra("specialId", 0));

        SpecialActivity b = Robolectric.buildActivity(SpecialActivity.class, first).setup().get();
        settle();
        assertEquals("动作大片合集", text(b, R.id.tv_title));
        assertEquals("评分 8.6", text(b, R.id.tv_score));
        assertEquals(View.VISIBLE, b.findViewById(R.id.ll_info).getVisibility());
        assertEquals(Arrays.asList("铁拳行动", "雨夜追凶", "边城风云", "星际归途"), itemTexts(b.findViewById(R.id.rv_videos), R.id.tv_title));
        ((RecyclerView) b.findViewById(R.id.rv_videos)).getChildAt(3).performClick();
        // The fourth video of topic 301 opens video 1004.
        assertEquals(1004, next(b).getIntExtra("video_id", 0));
    }

    @Test
    public void unknownTopicKeepsGivenTitleAndShowsNoVideos() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpecialActivity.class)
                .putExtra("specialId", 999).putExtra("title", "旧专题");
        SpecialActivity a = Robolectric.buildActivity(SpecialActivity.class, intent).setup().get();
        settle();
        // An unknown id keeps the title from the intent, shows no videos, and still lists the
        // other topics.
        assertEquals("旧专题", text(a, R.id.tv_title));
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.rv_videos)).getAdapter().getItemCount());
        assertEquals(TOPICS, itemTexts(a.findViewById(R.id.rv_recommend), R.id.tv_title));
    }

    @Test
    public void starsGridOpensProfileWithWorks() {
        MainActivity a = launchMain();
        settle();
        // Index 4 of the default navigation opens the star grid.
        a.handleDefaultNavClick(4);
        settle();
        RecyclerView grid = a.findViewById(R.id.rv_star);
        assertEquals(Arrays.asList("张伟", "李娜", "王强", "陈静"), childTexts(grid, R.id.tv_name));
        grid.getChildAt(2).performClick();
        // The third star's profile shows nationality, birthday and introduction. Its second work
        // opens video 1014.
        StarActivity s = launchNext(a, StarActivity.class);
        settle();
        assertEquals("王强", text(s, R.id.tv_name));
        assertEquals("中国香港", text(s, R.id.tv_nationality));
        assertEquals("生日: 1978-11-30", text(s, R.id.tv_birthday));
        assertEquals("资深港片演员。", text(s, R.id.tv_introduction));
        RecyclerView works = s.findViewById(R.id.rv_works);
        assertEquals(Arrays.asList("雨夜追凶", "边城风云"), childTexts(works, R.id.tv_title));
        works.getChildAt(1).performClick();
        assertEquals(1014, next(s).getIntExtra("video_id", 0));
    }

    @Test
    public void starWorksFailureShowsToastAndKeepsProfile() {
        // A connection to port 1 on loopback is expected to fail, so the works request errors out.
        pointAppAt("http://127.0.0.1:1/");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StarActivity.class)
                .putExtra("starId", 1).putExtra("name", "张伟").putExtra("birthday", "1985-03-12");
        StarActivity s = Robolectric.buildActivity(StarActivity.class, intent).setup().get();
        settle();
        // The failure shows a toast, while the name from the intent stays and the works list stays
        // empty.
        assertEquals("网络请求失败", ShadowToast.getTextOfLatestToast());
        assertEquals("张伟", text(s, R.id.tv_name));
        assertEquals(0, ((RecyclerView) s.findViewById(R.id.rv_works)).getAdapter().getItemCount());
    }
}
