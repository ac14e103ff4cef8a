/*
 * Joins a Uri's leading path segments back into a slash-separated path, stopping at the first
 * segment equal to "Android".
 */
package com.garvalio.util;

import android.net.Uri;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class UriKt {
    public static final String getRootPath(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "$this$getRoot");
        Iterable<String> pathSegments = uri.getPathSegments();
        Intrinsics.checkNotNullExpressionValue(pathSegments, "pathSegments");
        // the segments before the first "Android" segment
        ArrayList<String> acct = new ArrayList<>();
        // If no segment matches, every segment is kept.
        for (String it : pathSegments) {
            if (!Intrinsics.areEqual(it, "Android")) {
                acct.add(it);
                continue;
            }
            break;
        }
        // Each segment gets a leading slash, so no segments gives "", and "/a/b/Android/c" gives
        // "/a/b".
        StringBuilder sb = new StringBuilder();
        for (String segment : acct) {
            sb.append('/').append(segment);
            Intrinsics.checkNotNullExpressionValue(sb, "acct.append('/').append(segment)");
        }
        String string = sb.toString();
        Intrinsics.checkNotNullExpressionValue(string, "pathSegments\n           \u2026\n            }.toString()");
        return string;
    }
}
