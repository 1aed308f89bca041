/*
 * Shows one help article: the title comes from the launching intent at once, and the HTML body is
 * fetched by id and rendered into a TextView.
 */
package com.example.videoplayer;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.videoplayer.model.HelpResponse;
import com.example.videoplayer.network.RetrofitClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HelpDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_detail);

        ((App) getApplication()).trackScreen("/help_detail", "帮助详情");

        // A missing id defaults to 0, and an id of 0 or below skips the request, leaving only the
        // title shown.
        int articleId = getIntent().getIntExtra("articleId", 0);
        String title  = getIntent().getStringExtra("title");

        TextView tvTitle   = findViewById(R.id.tv_title);
        TextView tvContent = findViewById(R.id.tv_content);

        tvTitle.setText(title != null ? title : "");

        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        if (articleId > 0) {
            loadDetail(articleId, tvContent);
        }
    }

    private void loadDetail(int articleId, TextView tvContent) {
        RetrofitClient.getApiService().getHelpDetail(articleId).enqueue(new Callback<HelpResponse>() {
            @Override
            public void onResponse(Call<HelpResponse> call, Response<HelpResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    HelpResponse.HelpArticle article = response.body().getData();
                    if (article != null && article.getContent() != null) {
                        // FROM_HTML_MODE_LEGACY converts the article's HTML into styled text; a
                        // null body or any failed request leaves the content view unchanged.
                        tvContent.setText(Html.fromHtml(article.getContent(), Html.FROM_HTML_MODE_LEGACY));
                    }
                }
            }
            @Override
            public void onFailure(Call<HelpResponse> call, Throwable t) {
                // 静默失败
            }
        });
    }
}
