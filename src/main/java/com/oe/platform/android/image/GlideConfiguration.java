package com.oe.platform.android.image;

import android.content.Context;

import b.a.a.h;
import b.a.a.i;
import b.a.a.q.a_2;

public class GlideConfiguration implements a_2 {

    @Override
    public void a(Context context, h glide) {
    }

    @Override
    public void a(Context context, i builder) {
        builder.a(b.a.a.o.a_2.PREFER_ARGB_8888);
    }

}
