// Stand-in for androidx.core's FileProvider (no registry here serves androidx.core): it builds the
// content URI of a file under the given authority, the file's path kept as the URI's path.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority)
                .path(file.getAbsolutePath()).build();
    }
}
