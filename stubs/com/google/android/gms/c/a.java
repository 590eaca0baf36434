// Stand-in for Google Play services' push-registration client (shrunk name com.google.android.gms.c.a):
// there is no push service here, so registering always fails as the real client does without one.
package com.google.android.gms.c;

import android.content.Context;

import java.io.IOException;

public class a {

    public static a a(Context context) {
        return new a();
    }

    public String a(String senderId) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
