package com.garvalio.util;

import android.net.Uri;

import java.util.ArrayList;

public final class UriKt {
    /**
     * Joins the segments before the first "Android" segment, each prefixed with '/'. For
     * /storage/emulated/0/Android/data this gives "/storage/emulated/0". Without such a segment it
     * gives the whole path.
     */
    public static final String getRootPath(Uri $this$getRoot) {
        e.f.b.d_2.d($this$getRoot, "$this$getRoot");
        Iterable<String> pathSegments = $this$getRoot.getPathSegments();
        e.f.b.d_2.c(pathSegments, "pathSegments");
        // the segments before the first "Android" segment
        ArrayList<String> acct = new ArrayList<>();
        for (String it : pathSegments) {
            if (!e.f.b.d_2.a(it, "Android")) {
                acct.add(it);
                continue;
            }
            break;
        }
        StringBuilder sb = new StringBuilder();
        for (String segment : acct) {
            sb.append('/').append(segment);
            e.f.b.d_2.c(sb, "acct.append('/').append(segment)");
        }
        String string = sb.toString();
        e.f.b.d_2.c(string, "pathSegments\n           \u2026\n            }.toString()");
        return string;
    }
}
