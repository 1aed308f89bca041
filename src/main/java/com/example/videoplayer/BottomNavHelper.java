/*
 * Builds the bottom navigation bar shared by several activities. setup requests the menu from the
 * server. A successful, non-empty reply becomes up to five server-defined tabs that are routed by
 * their type. A failure, an empty list or an exception falls back to five fixed tabs whose clicks
 * are passed to the host activity. The menu items and the selected tab live in static fields, so
 * the selection carries over between activities that call setup. Every callback checks that the
 * activity is still alive before it touches views.
 */
package com.example.videoplayer;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.example.videoplayer.fragment.HomeFragment;
import com.example.videoplayer.fragment.MineFragment;
import com.example.videoplayer.model.NavItem;
import com.example.videoplayer.model.NavResponse;
import com.example.videoplayer.network.RetrofitClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BottomNavHelper {

    /**
     * Server items stored by tab position; the default menu clears it, and its listener never
     * reads it.
     */
    private static List<NavItem> sNavItems = new ArrayList<>();
    /**
     * Static, so a tab chosen in one activity is selected again when the next activity builds its
     * bar.
     */
    private static int sSelectedIndex = 0;
    /** 标记正在从底部导航跳转 */
    public static volatile boolean isNavigatingAway = false;

    public static void setup(FragmentActivity activity, CustomBottomNavBar bottomNav) {
        // Cleared before the request, so items stored for an earlier activity are not reused.
        sNavItems.clear();
        loadNavItems(activity, bottomNav);
    }

    private static void loadNavItems(FragmentActivity activity, CustomBottomNavBar bottomNav) {
        try {
            RetrofitClient.getApiService().getBottomNavigationList(1)
                    .enqueue(new Callback<NavResponse>() {
                        @Override
                        public void onResponse(Call<NavResponse> call, Response<NavResponse> response) {
                            try {
                                // The reply can arrive after the activity has finished, and
                                // returning early avoids touching its views.
                                if (!isValid(activity)) return;
                                // The server menu is built only when the HTTP reply succeeds, the
                                // body also reports success and it holds at least one item; every
                                // other case uses the default tabs.
                                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                                    List<NavItem> items = response.body().getData();
                                    if (items != null && !items.isEmpty()) {
                                        buildMenu(activity, bottomNav, items);
                                        return;
                                    }
                                }
                                buildDefaultMenu(activity, bottomNav);
                            } catch (Exception e) {
                                Log.e("BottomNavHelper", "onResponse error", e);
                                // Uses the safe variant, which checks the activity again and logs
                                // a second failure instead of throwing.
                                buildDefaultMenuSafe(activity, bottomNav);
                            }
                        }

                        @Override
                        public void onFailure(Call<NavResponse> call, Throwable t) {
                            Log.w("BottomNavHelper", "load failed: " + t.getMessage());
                            if (isValid(activity)) buildDefaultMenu(activity, bottomNav);
                        }
                    });
        } catch (Exception e) {
            Log.e("BottomNavHelper", "loadNavItems error", e);
            // Building or enqueuing the request can throw synchronously, and the default tabs are
            // shown in that case too.
            buildDefaultMenuSafe(activity, bottomNav);
        }
    }

    private static boolean isValid(FragmentActivity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static void buildMenu(FragmentActivity activity, CustomBottomNavBar bottomNav, List<NavItem> items) {
        sNavItems.clear();
        // Items beyond five are dropped, so seven server items give five tabs.
        int count = Math.min(items.size(), 5);
        String[] titles = new String[count];

        for (int i = 0; i < count; i++) {
            sNavItems.add(items.get(i));
            titles[i] = items.get(i).getName();
        }

        bottomNav.setupItems(titles);
        bottomNav.setSelectedIndex(sSelectedIndex);
        bottomNav.setOnNavItemSelectedListener(index -> {
            // The flag is raised before routing starts.
            isNavigatingAway = true;
            handleClick(activity, index);
        });
    }

    private static void buildDefaultMenu(FragmentActivity activity, CustomBottomNavBar bottomNav) {
        sNavItems.clear();
        bottomNav.setupItems(new String[]{
                activity.getString(R.string.home),
                activity.getString(R.string.tv),
                activity.getString(R.string.movie),
                activity.getString(R.string.duanju),
                activity.getString(R.string.star)
        });
        bottomNav.setSelectedIndex(sSelectedIndex);
        bottomNav.setOnNavItemSelectedListener(index -> {
            isNavigatingAway = true;
            // In the default menu the selection is stored here; in the server menu handleClick
            // stores it.
            sSelectedIndex = index;
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).handleDefaultNavClick(index);
            } else if (activity instanceof VideoDetailActivity) {
                ((VideoDetailActivity) activity).handleDefaultNavClick(index);
            } else if (activity instanceof ShortDramaHomeActivity) {
                ((ShortDramaHomeActivity) activity).handleDefaultNavClick(index);
            } else if (activity instanceof SpecialActivity) {
                ((SpecialActivity) activity).handleDefaultNavClick(index);
            } else if (activity instanceof RankActivity) {
                ((RankActivity) activity).handleDefaultNavClick(index);
            } else if (activity instanceof CategoryListActivity) {
                ((CategoryListActivity) activity).handleDefaultNavClick(index);
            } else {
                // A host activity with no handler is closed instead.
                activity.finish();
            }
        });
    }

    private static void buildDefaultMenuSafe(FragmentActivity activity, CustomBottomNavBar bottomNav) {
        try {
            if (isValid(activity)) buildDefaultMenu(activity, bottomNav);
        } catch (Exception e) {
            Log.e("BottomNavHelper", "buildDefaultMenuSafe error", e);
        }
    }

    private static void handleClick(FragmentActivity activity, int index) {
        try {
            if (!isValid(activity)) return;
            // Stored even when the index has no matching item, in which case nothing is routed.
            sSelectedIndex = index;
            if (index >= 0 && index < sNavItems.size()) {
                routeByType(activity, sNavItems.get(index));
            }
        } catch (Exception e) {
            Log.e("BottomNavHelper", "handleClick error", e);
        }
    }

    public static boolean routeByType(FragmentActivity activity, NavItem item) {
        try {
            // Returns true when the type is recognised and handled, and false for a null item, a
            // dead activity, an unknown type or an exception.
            if (item == null || !isValid(activity)) return false;
            String type = item.getType();
            String action = item.getAction();

            if ("home".equals(type)) {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).loadFragment(new HomeFragment());
                } else {
                    activity.startActivity(new Intent(activity, MainActivity.class));
                    // The current screen is finished, so MainActivity is not stacked on top of it.
                    activity.finish();
                }
                return true;
            }

            if ("duanju".equals(type)) {
                activity.startActivity(new Intent(activity, ShortDramaHomeActivity.class));
                return true;
            }

            if ("star".equals(type) || "mine".equals(type)) {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).loadFragment(new MineFragment());
                } else {
                    // Opens MainActivity with the showMine extra set to true, and unlike the home
                    // case it keeps the current screen open.
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra("showMine", true);
                    activity.startActivity(intent);
                }
                return true;
            }

            if ("category".equals(type)) {
                String title = item.getName();
                int typeId = 1;
                // The action carries the category id: "7" gives 7, while an empty or non-numeric
                // action keeps 1.
                if (action != null && !action.isEmpty()) {
                    try {
                        typeId = Integer.parseInt(action);
                    } catch (NumberFormatException e) {
                        Log.w("BottomNavHelper", "invalid action: " + action);
                        typeId = 1;
                    }
                }
                activity.startActivity(new Intent(activity, CategoryListActivity.class)
                        .putExtra("typeId", typeId)
                        .putExtra("title", title));
                return true;
            }

            if ("rank".equals(type)) {
                activity.startActivity(new Intent(activity, RankActivity.class));
                return true;
            }

            if ("special".equals(type)) {
                try {
                    // A positive numeric action opens SpecialActivity with that id; a null, zero
                    // or negative action, or one that does not parse, opens it without an id.
                    int specialId = action != null ? Integer.parseInt(action) : 0;
                    if (specialId > 0) {
                        activity.startActivity(new Intent(activity, SpecialActivity.class)
                                .putExtra("specialId", specialId));
                    } else {
                        activity.startActivity(new Intent(activity, SpecialActivity.class));
                    }
                } catch (NumberFormatException e) {
                    activity.startActivity(new Intent(activity, SpecialActivity.class));
                }
                return true;
            }

            if ("webview".equals(type)) {
                // An empty action opens nothing, but the item is still reported as handled.
                if (action != null && !action.isEmpty()) {
                    activity.startActivity(new Intent(activity, WebViewActivity.class)
                            .putExtra("url", action)
                            .putExtra("title", item.getName()));
                }
                return true;
            }
        } catch (Exception e) {
            Log.e("BottomNavHelper", "routeByType error", e);
        }
        return false;
    }

    public static void setSelectedIndex(FragmentActivity activity, int index) {
        // Stored even when no bar view is found, so the next setup selects this tab.
        sSelectedIndex = index;
        if (activity != null) {
            View navView = activity.findViewById(R.id.bottom_nav);
            if (navView instanceof CustomBottomNavBar) {
                ((CustomBottomNavBar) navView).setSelectedIndex(index);
            }
        }
    }
}
