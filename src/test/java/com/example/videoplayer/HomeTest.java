/*
 * Launches the main screen against the test server and checks the home page from end to end. The
 * test first waits until the banner, the recommend list, the four category sections and the
 * short-drama row are all filled and the notice dialog is up. It then checks the titles in each
 * list and dismisses the notice. Next it clicks items and links and checks which screen each opens
 * and with which extras. Last it checks the search box, both through its button and through the
 * keyboard search action. The two helpers reach each section's list inside the ll_content
 * container.
 */
package com.example.videoplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class HomeTest extends AppTestBase {

    @Test
    public void homeShowsBannerRecommendSectionsDramasAndNotice() {
        MainActivity a = launchMain();
        ViewPager2 banner = a.findViewById(R.id.vp_banner);
        RecyclerView recommend = a.findViewById(R.id.rv_recommend);
        RecyclerView dramas = a.findViewById(R.id.rv_short_drama_top);
        ViewGroup sections = a.findViewById(R.id.ll_content);
        // The dialog and all four counts are checked in one condition, so no assertion below runs
        // against a partly loaded page. The section items are summed in sectionsFilled because
        // each section fills on its own.
        waitUntil(() -> banner.getAdapter().getItemCount() == 4 && recommend.getAdapter().getItemCount() == 6
                && dramas.getAdapter().getItemCount() == 6 && sections.getChildCount() == 4
                && sectionsFilled(sections) && ShadowDialog.getLatestDialog() != null);

        // The notice is the latest dialog shown, and its button is expected to dismiss it.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("系统公告", text(notice, R.id.tv_notice_title));
        assertEquals("欢迎使用影视大全，新片每日更新。", text(notice, R.id.tv_notice_content));
        notice.findViewById(R.id.tv_notice_btn).performClick();
        assertFalse(notice.isShowing());

        assertEquals(asList("长河之上", "星际归途", "铁拳行动", "欢乐大本营", "首尔恋曲", "山海小侠"), itemTexts(recommend, R.id.tv_title));
        String[] names = {"电影", "电视剧", "动漫", "综艺"};
        // The expected titles per section are in the same order as names. The sizes 6, 4, 2 and 2
        // add up to the 14 that sectionsFilled waits for.
        List<List<String>> lists = asList(asList("开心假日", "铁拳行动", "雨夜追凶", "星际归途", "边城风云", "笑林小子"),
                asList("青春日记", "长河之上", "首尔恋曲", "夜色追踪"), asList("山海小侠", "机甲少年"), asList("欢乐大本营", "歌声嘹亮"));
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], text(sections.getChildAt(i), R.id.tv_type_name));
            assertEquals(lists.get(i), itemTexts(section(sections, i), R.id.tv_title));
        }
        assertEquals(asList("总裁的契约甜妻", "末世求生", "逆袭之路", "闪婚老公是首富", "重生之我是大小姐", "替嫁千金"), itemTexts(dramas, R.id.tv_title));

        // ViewPager2 keeps its pages in an inner RecyclerView at child 0. Banner position 1 is
        // expected to open video 1001.
        assertOpens(clickAndNext(a, itemView((RecyclerView) banner.getChildAt(0), 1)), VideoDetailActivity.class, "video_id", 1001);
        assertOpens(clickAndNext(a, itemView(recommend, 0)), VideoDetailActivity.class, "video_id", 1006);
        // Position 3 of the second section is the fourth title in that section's expected list.
        assertOpens(clickAndNext(a, itemView(section(sections, 1), 3)), VideoDetailActivity.class, "video_id", 1009);
        // Short-drama items open the short-drama player rather than the video detail screen.
        assertOpens(clickAndNext(a, itemView(dramas, 1)), ShortDramaPlayerActivity.class, "video_id", 2008);
        Intent more = clickAndNext(a, sections.getChildAt(0).findViewById(R.id.tv_more));
        assertOpens(more, CategoryActivity.class, "typeId", 1);
        assertEquals("电影", more.getStringExtra("title"));
        Intent dramaMore = clickAndNext(a, a.findViewById(R.id.tv_short_drama_more));
        assertOpens(dramaMore, ShortDramaListActivity.class, "typeId", 0);
        assertEquals("短剧", dramaMore.getStringExtra("title"));

        EditText search = a.findViewById(R.id.et_search);
        // With the box empty, the button still opens search, and the keyword extra is null.
        assertOpens(clickAndNext(a, a.findViewById(R.id.tv_search_button)), SearchActivity.class, "keyword", null);
        // The surrounding spaces are expected to be trimmed before the keyword is passed on.
        search.setText(" 长河 ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertOpens(next(a), SearchActivity.class, "keyword", "长河");
    }

    /**
     * Sums the item counts over all sections. Since 14 = 6 + 4 + 2 + 2, the check only holds once
     * every section has loaded.
     */
    private static boolean sectionsFilled(ViewGroup sections) {
        int n = 0;
        for (int i = 0; i < sections.getChildCount(); i++) n += section(sections, i).getAdapter().getItemCount();
        return n == 14;
    }

    /**
     * Each section view holds its own list under rv_videos and is found by its index in
     * ll_content.
     */
    private static RecyclerView section(ViewGroup sections, int i) {
        return sections.getChildAt(i).findViewById(R.id.rv_videos);
    }
}
