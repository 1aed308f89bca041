package com.example.videoplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class HomeTest extends AppTestBase {

    /** The titles the grid shows, each item bound as the list binds it. */
    static List<String> titles(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(((TextView) item(rv, i).findViewById(R.id.tv_title)).getText().toString());
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static View item(RecyclerView rv, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = rv.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(position));
        a.bindViewHolder(h, position);
        return h.itemView;
    }

    static Intent clickAndNext(Activity a, View v) {
        v.performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    static void assertOpens(Intent i, Class<?> cls, String key, Object value) {
        assertEquals(cls.getName(), i.getComponent().getClassName());
        assertEquals(value, i.getExtras() == null ? null : i.getExtras().get(key));
    }

    @Test
    public void homeShowsBannerRecommendSectionsDramasAndNotice() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ViewPager2 banner = a.findViewById(R.id.vp_banner);
        RecyclerView recommend = a.findViewById(R.id.rv_recommend);
        RecyclerView dramas = a.findViewById(R.id.rv_short_drama_top);
        ViewGroup sections = a.findViewById(R.id.ll_content);
        waitUntil(() -> banner.getAdapter().getItemCount() == 4 && recommend.getAdapter().getItemCount() == 6
                && dramas.getAdapter().getItemCount() == 6 && sections.getChildCount() == 4
                && sectionsFilled(sections) && ShadowDialog.getLatestDialog() != null);

        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("系统公告", ((TextView) notice.findViewById(R.id.tv_notice_title)).getText().toString());
        assertEquals("欢迎使用影视大全，新片每日更新。", ((TextView) notice.findViewById(R.id.tv_notice_content)).getText().toString());
        notice.findViewById(R.id.tv_notice_btn).performClick();
        assertFalse(notice.isShowing());

        assertEquals(asList("长河之上", "星际归途", "铁拳行动", "欢乐大本营", "首尔恋曲", "山海小侠"), titles(recommend));
        String[] names = {"电影", "电视剧", "动漫", "综艺"};
        List<List<String>> lists = asList(asList("开心假日", "铁拳行动", "雨夜追凶", "星际归途", "边城风云", "笑林小子"),
                asList("青春日记", "长河之上", "首尔恋曲", "夜色追踪"), asList("山海小侠", "机甲少年"), asList("欢乐大本营", "歌声嘹亮"));
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], ((TextView) sections.getChildAt(i).findViewById(R.id.tv_type_name)).getText().toString());
            assertEquals(lists.get(i), titles(section(sections, i)));
        }
        assertEquals(asList("总裁的契约甜妻", "末世求生", "逆袭之路", "闪婚老公是首富", "重生之我是大小姐", "替嫁千金"), titles(dramas));

        assertOpens(clickAndNext(a, item((RecyclerView) banner.getChildAt(0), 1)), VideoDetailActivity.class, "video_id", 1001);
        assertOpens(clickAndNext(a, item(recommend, 0)), VideoDetailActivity.class, "video_id", 1006);
        assertOpens(clickAndNext(a, item(section(sections, 1), 3)), VideoDetailActivity.class, "video_id", 1009);
        assertOpens(clickAndNext(a, item(dramas, 1)), ShortDramaPlayerActivity.class, "video_id", 2008);
        Intent more = clickAndNext(a, sections.getChildAt(0).findViewById(R.id.tv_more));
        assertOpens(more, CategoryActivity.class, "typeId", 1);
        assertEquals("电影", more.getStringExtra("title"));
        Intent dramaMore = clickAndNext(a, a.findViewById(R.id.tv_short_drama_more));
        assertOpens(dramaMore, ShortDramaListActivity.class, "typeId", 0);
        assertEquals("短剧", dramaMore.getStringExtra("title"));

        EditText search = a.findViewById(R.id.et_search);
        assertOpens(clickAndNext(a, a.findViewById(R.id.tv_search_button)), SearchActivity.class, "keyword", null);
        search.setText(" 长河 ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertOpens(shadowOf(a).getNextStartedActivity(), SearchActivity.class, "keyword", "长河");
    }

    private static boolean sectionsFilled(ViewGroup sections) {
        int n = 0;
        for (int i = 0; i < sections.getChildCount(); i++) n += section(sections, i).getAdapter().getItemCount();
        return n == 14;
    }

    private static RecyclerView section(ViewGroup sections, int i) {
        return sections.getChildAt(i).findViewById(R.id.rv_videos);
    }
}
