// Stand-in for androidx.core's ShareCompat (no registry here serves androidx.core): IntentBuilder
// fills an ACTION_SEND intent and wraps it in the framework's chooser.
package androidx.core.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ShareCompat {
    public static class IntentBuilder {
        private final Activity activity;
        /**
         * Starts as a bare ACTION_SEND intent; the library's builder also puts the calling
         * package's name into it, which this stub leaves out.
         */
        private final Intent intent = new Intent(Intent.ACTION_SEND);
        private CharSequence chooserTitle;

        private IntentBuilder(Activity activity) {
            this.activity = activity;
        }

        public static IntentBuilder from(Activity activity) {
            return new IntentBuilder(activity);
        }

        public IntentBuilder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public IntentBuilder setStream(Uri stream) {
            intent.putExtra(Intent.EXTRA_STREAM, stream);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return this;
        }

        public IntentBuilder setEmailTo(String[] addresses) {
            intent.putExtra(Intent.EXTRA_EMAIL, addresses);
            return this;
        }

        public IntentBuilder setSubject(String subject) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            return this;
        }

        public IntentBuilder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public IntentBuilder setChooserTitle(int resId) {
            chooserTitle = activity.getText(resId);
            return this;
        }

        public Intent createChooserIntent() {
            return Intent.createChooser(intent, chooserTitle);
        }
    }
}
