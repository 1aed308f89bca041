/*
 * Builds a horizontal bar of equally wide text tabs from an array of labels and keeps exactly one
 * index highlighted in white while the others are grey. A tap on a tab goes through
 * setSelectedIndex, which restyles every tab and, unless told not to, reports the index to the
 * registered listener. The selected index is kept across calls to setupItems.
 */
package com.example.videoplayer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CustomBottomNavBar extends LinearLayout {

    /**
     * Holds the same TextViews as the child views, in the same order, so a list index is also a
     * tab position.
     */
    private List<TextView> navItems = new ArrayList<>();
    private OnNavItemSelectedListener listener;
    /**
     * Not reset by setupItems. If the new label array is shorter than this index, no tab is
     * highlighted until a valid index is selected.
     */
    private int selectedIndex = 0;

    public interface OnNavItemSelectedListener {
        void onItemSelected(int position);
    }

    public CustomBottomNavBar(Context context) {
        super(context);
        init();
    }

    public CustomBottomNavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.bg_bottom_nav);
    }

    public void setOnNavItemSelectedListener(OnNavItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setupItems(String[] texts) {
        // Both the views and the list are cleared so that indices restart at zero for the new
        // labels.
        removeAllViews();
        navItems.clear();

        for (int i = 0; i < texts.length; i++) {
            TextView item = new TextView(getContext());
            item.setText(texts[i]);
            item.setTextSize(14);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, dpToPx(6), 0, dpToPx(2));
            item.setTypeface(Typeface.DEFAULT_BOLD);

            // 设置默认样式
            updateItemStyle(item, i == selectedIndex);

            // Zero width with weight 1 gives each tab an equal share of the bar width.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
            item.setLayoutParams(params);

            item.setClickable(true);
            item.setFocusable(true);

            final int index = i;
            // A tap uses the notifying overload, so the listener hears about user taps.
            item.setOnClickListener(v -> {
                setSelectedIndex(index);
            });

            addView(item);
            navItems.add(item);
        }
    }

    public void setSelectedIndex(int index) {
        setSelectedIndex(index, true);
    }

    public void setSelectedIndex(int index, boolean notify) {
        // An out-of-range index is ignored: the styles, the stored index and the listener all stay
        // unchanged.
        if (index < 0 || index >= navItems.size()) return;

        selectedIndex = index;
        for (int i = 0; i < navItems.size(); i++) {
            updateItemStyle(navItems.get(i), i == selectedIndex);
        }

        // The listener fires on every valid call with notify, including re-selecting the current
        // item and calls made from code, not only on taps.
        if (notify && listener != null) {
            listener.onItemSelected(index);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private void updateItemStyle(TextView item, boolean selected) {
        if (selected) {
            // 选中状态：白色文字
            item.setTextColor(0xFFFFFFFF);
        } else {
            // 未选中状态：灰色文字
            item.setTextColor(0xFF888888);
        }
    }

    private int dpToPx(int dp) {
        // The result is truncated. For example, 6dp at density 2.625 gives 15.75, which becomes
        // 15px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
}
