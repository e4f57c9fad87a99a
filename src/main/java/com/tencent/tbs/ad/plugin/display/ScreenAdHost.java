/*
 * Operations a screen ad exposes to its host: drawing on a canvas, showing state and hiding.
 */
package com.tencent.tbs.ad.plugin.display;

import android.graphics.Canvas;

public interface ScreenAdHost {
    void draw(Canvas canvas);

    boolean isShowing();

    void hide();
}
