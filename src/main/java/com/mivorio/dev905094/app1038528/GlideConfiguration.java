/*
 * A Glide module that sets bitmap decoding to prefer ARGB_8888 and adds no components; Glide calls
 * applyOptions while it builds its instance.
 */
package com.mivorio.dev905094.app1038528;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide configuration for the application.
 */
public class GlideConfiguration implements GlideModule {
  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    // Decode bitmaps as ARGB_8888.
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  /**
   * Left empty, so Glide keeps its default loaders and decoders.
   */
  @Override
  public void registerComponents(Context context, Glide glide) {
  }
}
