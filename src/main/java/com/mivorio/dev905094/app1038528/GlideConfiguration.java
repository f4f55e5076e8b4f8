package com.mivorio.dev905094.app1038528;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide configuration for the application.
 */
public class GlideConfiguration implements a {
  /**
   * Only this setting is changed; the rest of the builder is left as is.
   */
  @Override
  public final void a(f_2 builder) {
    // Decode bitmaps as ARGB_8888.
    builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
  }
}
