/*
 * Records the canvas's maximum bitmap width and height into MaxTextureSize on the first draw, when
 * the canvas is hardware-accelerated on API 14 or later, then switches drawing off again so later
 * frames skip the check.
 */
package com.melridex.terbaru;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

  @SuppressWarnings("UnusedDeclaration")
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Layouts skip onDraw by default; turning drawing on makes the first frame reach onDraw.
    setWillNotDraw(false);
  }

  @SuppressWarnings("UnusedDeclaration")
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      if (canvas.isHardwareAccelerated()) {
        MaxTextureSize.maxWidth = canvas.getMaximumBitmapWidth();
        MaxTextureSize.maxHeight = canvas.getMaximumBitmapHeight();
      }
    }
    setWillNotDraw(true);
  }

}
