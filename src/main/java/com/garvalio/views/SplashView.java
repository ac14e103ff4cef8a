/*
 * Builds one styled text from string resources and shows it in a ScrollView whose height can be
 * capped. setContent assembles the header, the version, the bullets and the footer, each on its
 * own line, through append. onMeasure applies the maxHeight that setMaxHeight sets.
 */
package com.garvalio.views;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The release notes of a splash screen: header lines in bold, the notes as bullets, then footer
 * lines, in a scrolling text no higher than its maximum height.
 */
public class SplashView extends ScrollView {

    private final TextView textView;
    private int maxHeight;

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad, pad, pad);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the lines (string resource ids, each array may be null). skipIntro leaves the header
     * out when this is no update; the version follows the header.
     */
    public void setContent(String version, int[] header, int[] bullets, int[] footer, boolean skipIntro,
                           boolean update) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        // The header is left out only when skipIntro is set and this is no update.
        if (header != null && (update || !skipIntro)) {
            for (int id : header) {
                append(text, getContext().getString(id), new StyleSpan(android.graphics.Typeface.BOLD));
            }
        }
        if (version != null && !version.isEmpty()) {
            append(text, version, null);
        }
        if (bullets != null) {
            for (int id : bullets) {
                // A new span for each line, because setting the same span object again only moves
                // it; 16 is the gap width in pixels.
                append(text, getContext().getString(id), new BulletSpan(16));
            }
        }
        if (footer != null) {
            for (int id : footer) {
                append(text, getContext().getString(id), null);
            }
        }
        textView.setText(text);
    }

    private static void append(SpannableStringBuilder text, String line, Object span) {
        // The newline goes only between lines, never before the first line or after the last.
        if (text.length() > 0) {
            text.append('\n');
        }
        int start = text.length();
        text.append(line);
        if (span != null) {
            // EXCLUSIVE_EXCLUSIVE keeps the span from growing over the newline and the next line
            // appended after it.
            text.setSpan(span, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default 0 means no cap.
        if (maxHeight > 0) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            // UNSPECIFIED becomes AT_MOST maxHeight; otherwise the size is capped and the mode is
            // kept. For example, EXACTLY 1200 with maxHeight 800 becomes EXACTLY 800.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    mode == MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(size, maxHeight),
                    mode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
