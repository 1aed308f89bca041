package com.example.videoplayer;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 关于：显示配置中的应用名称和版本
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ((App) getApplication()).trackScreen("/about", "关于");

        AppConfigManager config = AppConfigManager.getInstance(this);
        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvVersion = findViewById(R.id.tv_version);
        tvTitle.setText(config.getAppName());
        tvVersion.setText("版本 " + config.getAppVersion());

        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
    }
}
