// Stand-in for SpeedView: told each time a gauge's speed moves.
package com.github.anastr.speedviewlib.util;

import com.github.anastr.speedviewlib.Speedometer;

public interface OnSpeedChangeListener {
    void onSpeedChange(Speedometer speedometer, boolean isSpeedUp, boolean isByTremble);
}
