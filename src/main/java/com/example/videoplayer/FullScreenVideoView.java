/*
 * Extends VideoView to fill whatever space its parent grants and then letterbox itself to the
 * video's shape. onMeasure ignores the video size and takes the parent's specs. start() reaches
 * VideoView's internal MediaPlayer through reflection to hear size changes. Each change shrinks
 * one side of the view's layout params so the video ratio is kept, centred in a FrameLayout
 * parent.
 */
package com.example.videoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.lang.reflect.Field;

public class FullScreenVideoView extends VideoView {

    public FullScreenVideoView(Context context) {
        super(context);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 忽略视频宽高比，直接使用父容器给定的尺寸
        int width = getDefaultSize(0, widthMeasureSpec);
        // getDefaultSize returns the spec size for EXACTLY and AT_MOST and the default 0 for
        // UNSPECIFIED, so the view fills its parent.
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public void start() {
        super.start();
        // 开始播放后监听视频尺寸，按视频比例调整布局参数
        fixAspectRatio();
    }

    private void fixAspectRatio() {
        MediaPlayer mp = null;
        try {
            // Reads VideoView's private mMediaPlayer field. If reflection fails or the field is
            // still null, no listener is added and the view keeps its full size.
            Field mediaPlayerField = VideoView.class.getDeclaredField("mMediaPlayer");
            mediaPlayerField.setAccessible(true);
            mp = (MediaPlayer) mediaPlayerField.get(this);
        } catch (Exception e) {
            // 反射失败时忽略
        }
            
        if (mp != null) {
            mp.setOnVideoSizeChangedListener((mediaPlayer, width, height) -> {
                int containerWidth = getWidth();
                int containerHeight = getHeight();
                
                // Before first layout the view is zero-sized, and a ratio then would divide by
                // zero, so sizes are ignored until laid out and until the video has a size.
                if (containerWidth != 0 && containerHeight != 0 && width != 0 && height != 0) {
                    float videoRatio = (float) width / height;
                    float containerRatio = (float) containerWidth / containerHeight;
                    
                    int targetWidth = containerWidth;
                    int targetHeight = containerHeight;
                    
                    // Example: in a 1080x1920 container (ratio 0.5625), a 1920x1080 video (ratio
                    // 1.78) is wider, so height becomes 1080 / 1.78 = 607 while width stays 1080.
                    if (videoRatio > containerRatio) {
                        // 视频更宽，按容器宽度等比缩放高度
                        targetHeight = (int) (containerWidth / videoRatio);
                    } else {
                        // 视频更高，按容器高度等比缩放宽度
                        targetWidth = (int) (containerHeight * videoRatio);
                    }
                    
                    // Requires a FrameLayout parent for this cast; the new exact sizes then reach
                    // onMeasure as exact specs from the parent.
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) getLayoutParams();
                    flp.width = targetWidth;
                    flp.height = targetHeight;
                    flp.gravity = android.view.Gravity.CENTER;
                    setLayoutParams(flp);
                }
            });
        }
    }
}
