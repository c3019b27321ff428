package com.solsalor.android.helpers;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Only the first override does anything; the second one is left empty.
 */
public class GlideConfiguration implements b.c.a.p.c_2 {
    @Override
    public void a(@NonNull Context context, @NonNull b.c.a.d_2 builder) {
        // 300 * 1024 * 1024 evaluates to 314,572,800, which still fits in an int.
        builder.a(new com.bumptech.glide.load.n.b0.f_2(context, 300 * 1024 * 1024));
    }

    @Override
    public void a(@NonNull Context context, @NonNull b.c.a.c_2 glide, @NonNull b.c.a.i_2 registry) {

    }
}
