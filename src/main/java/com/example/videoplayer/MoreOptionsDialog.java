package com.example.videoplayer;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 更多选项对话框：倍速
 */
public class MoreOptionsDialog extends Dialog {

    private OnSpeedChangeListener speedChangeListener;

    public interface OnSpeedChangeListener {
        void onSpeedChanged(float speed);
    }

    public MoreOptionsDialog(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_more_options, null);
        setContentView(view);

        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }

        view.findViewById(R.id.tv_speed_075).setOnClickListener(v -> selectSpeed(0.75f));
        view.findViewById(R.id.tv_speed_1).setOnClickListener(v -> selectSpeed(1f));
        view.findViewById(R.id.tv_speed_2).setOnClickListener(v -> selectSpeed(2f));
        view.findViewById(R.id.tv_speed_3).setOnClickListener(v -> selectSpeed(3f));
    }

    public void setOnSpeedChangeListener(OnSpeedChangeListener listener) {
        this.speedChangeListener = listener;
    }

    private void selectSpeed(float speed) {
        if (speedChangeListener != null) {
            speedChangeListener.onSpeedChanged(speed);
        }
        dismiss();
    }
}
