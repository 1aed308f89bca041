/*
 * Makes a VideoView measure itself larger than its parent so the video keeps its aspect ratio,
 * fills the area and has its overflowing edges cut off. When the video is prepared, a listener
 * installed by setVideoURI or setVideoPath reads the real video size and sets the crop scaling
 * mode. It then calls setVideoSize, whose requestLayout reruns onMeasure with the known ratio.
 * Only after that does it forward the event to the caller's listener.
 */
package com.example.videoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * 自定义VideoView，支持Center Crop效果
 * 视频保持比例显示在画面中央，超出部分裁剪，不会拉伸变形
 */
public class CenterCropVideoView extends VideoView {

    /**
     * Zero in either field means the size is not known yet, and onMeasure then just takes the size
     * the parent offers.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /** The caller's prepared listener, run after the crop sizing that setVideoURI/setVideoPath set up. */
    private MediaPlayer.OnPreparedListener onPreparedListener;

    public CenterCropVideoView(Context context) {
        super(context);
    }

    public CenterCropVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterCropVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置视频尺寸（在准备时调用）
     */
    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        // Forces a new measure pass so onMeasure sees the size that was just stored.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int screenWidth = MeasureSpec.getSize(widthMeasureSpec);
        int screenHeight = MeasureSpec.getSize(heightMeasureSpec);

        // 如果没有视频尺寸，使用屏幕尺寸
        if (videoWidth <= 0 || videoHeight <= 0) {
            setMeasuredDimension(screenWidth, screenHeight);
            return;
        }

        float videoAspectRatio = (float) videoWidth / videoHeight;
        float screenAspectRatio = (float) screenWidth / screenHeight;

        int scaleWidth, scaleHeight;

        // Center Crop: 选择较大的缩放比例，确保视频填满屏幕
        if (videoAspectRatio > screenAspectRatio) {
            // 视频更宽，以高度为准，会裁剪左右
            scaleHeight = screenHeight;
            scaleWidth = (int) (scaleHeight * videoAspectRatio);
        } else {
            // 视频更高，以宽度为准，会裁剪上下
            scaleWidth = screenWidth;
            scaleHeight = (int) (scaleWidth / videoAspectRatio);
        }

        setMeasuredDimension(scaleWidth, scaleHeight);
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        // The listener is only stored, not passed to VideoView. It runs only from the wrapper that
        // setVideoURI or setVideoPath registers, which reads the field at prepare time, so the
        // caller may set it before or after the source.
        onPreparedListener = listener;
    }

    @Override
    public void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        // 添加准备监听
        super.setOnPreparedListener(mp -> {
            // 设置视频缩放模式为填充（居中裁剪）
            mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

            // 获取视频尺寸
            setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            // Runs after the size has been stored, so the caller's listener already sees the
            // cropped layout requested.
            if (onPreparedListener != null) onPreparedListener.onPrepared(mp);
        });
    }

    @Override
    public void setVideoPath(String path) {
        super.setVideoPath(path);
        // 添加准备监听
        super.setOnPreparedListener(mp -> {
            // 设置视频缩放模式为填充（居中裁剪）
            mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

            // 获取视频尺寸
            setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            if (onPreparedListener != null) onPreparedListener.onPrepared(mp);
        });
    }
}
