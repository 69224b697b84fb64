package com.quameria.swiper;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Lets Glide's compiler generate GlideApp for this app.
 */
@GlideModule
public final class SwiperGlideModule extends AppGlideModule {
}
