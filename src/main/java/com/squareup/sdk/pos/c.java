package com.squareup.sdk.pos;

import android.content.Intent;

/** Client returned by {@link d#a}; builds request Intents and parses their results. */
public interface c {

    Intent a(a_2 request);

    a_2.b a(Intent data);

    boolean a();

    void b();

    void c();
}
