package com.melridex.terbaru;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {
  @Override
  public final void a(GlideBuilder builder) {
    // Prefer 32-bit ARGB decoding so decoded images keep an alpha channel and full color depth.
    builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }
}
