/*
 * Makes Glide prefer full 32-bit ARGB_8888 bitmaps when decoding images, using Glide's module
 * option hook, and leaves component registration empty so the library's own loaders stay in
 * effect.
 */
package com.melridex.terbaru;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  @Override
  public final void registerComponents(Context context, Glide glide) {
    // Glide's default loaders are kept; none are added or replaced.
  }
}
