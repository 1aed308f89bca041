package com.example.videoplayer;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 网页：加载 url，标题显示 title
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        ((App) getApplication()).trackScreen("/webview", "网页");

        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");

        TextView tvWebTitle = findViewById(R.id.tv_web_title);
        tvWebTitle.setText(title != null ? title : "");

        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // 页面内链接留在本页打开
        webView.setWebViewClient(new WebViewClient());
        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
    }
}
