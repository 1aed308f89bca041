package com.example.videoplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.example.videoplayer.fragment.CategoryFragment;
import com.example.videoplayer.fragment.HomeFragment;
import com.example.videoplayer.fragment.MineFragment;
import com.example.videoplayer.fragment.ShortDramaFragment;
import com.example.videoplayer.fragment.SpecialFragment;
import com.example.videoplayer.fragment.StarFragment;
import com.example.videoplayer.model.AppConfigResponse;
import com.example.videoplayer.network.RetrofitClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 主界面：加载APP配置，承载首页等 Fragment 和底部导航
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        loadAppConfig();

        CustomBottomNavBar bottomNav = findViewById(R.id.bottom_nav);
        BottomNavHelper.setup(this, bottomNav);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, getStartFragment(getIntent()))
                    .commit();
        }
    }

    private Fragment getStartFragment(Intent intent) {
        String fragment = intent.getStringExtra("fragment");
        if ("special".equals(fragment)) {
            return new SpecialFragment();
        }
        if ("duanju".equals(fragment)) {
            return new ShortDramaFragment();
        }
        if (intent.getBooleanExtra("showMine", false)) {
            return new MineFragment();
        }
        return new HomeFragment();
    }

    /**
     * 获取APP配置；失败时切换到下一个备用域名重试
     */
    private void loadAppConfig() {
        RetrofitClient.getApiService().getAppConfig().enqueue(new Callback<AppConfigResponse>() {
            @Override
            public void onResponse(Call<AppConfigResponse> call, Response<AppConfigResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    AppConfigManager.getInstance(MainActivity.this).setConfigData(response.body().getData());
                    App.initFromApiConfig();
                } else {
                    retryWithNextUrl();
                }
            }

            @Override
            public void onFailure(Call<AppConfigResponse> call, Throwable t) {
                Log.w("MainActivity", "load config failed: " + t.getMessage());
                retryWithNextUrl();
            }
        });
    }

    private void retryWithNextUrl() {
        if (!isFinishing() && !isDestroyed() && RetrofitClient.switchToNextUrl()) {
            loadAppConfig();
        }
    }

    /**
     * 替换内容区并加入返回栈
     */
    public void loadFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * 默认底部菜单的点击处理
     */
    public void handleDefaultNavClick(int index) {
        switch (index) {
            case 0:
                loadFragment(new HomeFragment());
                break;
            case 1:
                loadFragment(CategoryFragment.newInstance("tv"));
                break;
            case 2:
                loadFragment(CategoryFragment.newInstance("movie"));
                break;
            case 3:
                startActivity(new Intent(this, ShortDramaHomeActivity.class));
                break;
            case 4:
                loadFragment(new StarFragment());
                break;
        }
    }
}
