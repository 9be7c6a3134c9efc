package com.melridex.terbaru;

/**
 * The largest bitmap a hardware-accelerated canvas can draw, recorded by
 * MaxTextureSizeLinearLayout on its first draw. Both stay 0 until then.
 */
public final class MaxTextureSize {
  public static int maxWidth;
  public static int maxHeight;
}
