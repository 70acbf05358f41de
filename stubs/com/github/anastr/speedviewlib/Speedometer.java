// Stand-in for SpeedView: a plain gauge view that draws nothing; it keeps its speed between 0 and the
// maximum, moves at once (no animation, no tremble) and tells its listener.
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.anastr.speedviewlib.util.OnSpeedChangeListener;

public abstract class Speedometer extends View {
    private float speed;
    private float maxSpeed = 100;
    private OnSpeedChangeListener onSpeedChangeListener;

    public Speedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void speedTo(float speed) {
        float old = this.speed;
        this.speed = Math.max(0, Math.min(speed, maxSpeed));
        if (onSpeedChangeListener != null) {
            onSpeedChangeListener.onSpeedChange(this, this.speed > old, false);
        }
    }

    public void realSpeedTo(float speed) {
        speedTo(speed);
    }

    public int getCorrectIntSpeed() {
        return (int) speed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setOnSpeedChangeListener(OnSpeedChangeListener listener) {
        onSpeedChangeListener = listener;
    }

    /** Drawing only: nothing is drawn, so nothing is kept. */
    public void setWithTremble(boolean withTremble) {
    }

    public void setSpeedTextSize(float size) {
    }

    public void setUnitTextSize(float size) {
    }
}
