/*
 * Watches an EditText so that when an edit deletes or replaces text inside a span of the given
 * class, the span and all the text it still covers are removed together. beforeTextChanged stores
 * the range being removed and a snapshot of the spans with their positions before the edit, and
 * onTextChanged stores the inserted range. afterTextChanged then removes each snapshot span that
 * overlapped the removed range and is still present. The lock counter stops the watcher reacting
 * to its own deletions, which fire the same callbacks again.
 */
package com.garvalio.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SpanTextWatcher<T> implements TextWatcher {
	private final EditText editText;
	private final Class<T> spanClass;
	private int lockDepth;
	/**
	 * Snapshot taken before each outside edit, holding positions from before that edit.
	 */
	private final ArrayList<SpanRange<T>> spans;

	private int pendingStart;
	private int pendingCount;
	private int newStart;
	private int newCount;

	public SpanTextWatcher(EditText editText, Class<T> spanClass) {
		super();
		Intrinsics.checkNotNullParameter(editText, "editText");
		Intrinsics.checkNotNullParameter(spanClass, "spanClass");
		this.editText = editText;
		this.spanClass = spanClass;
		this.spans = new ArrayList<SpanRange<T>>();
	}

	private boolean containsSpan(Editable editable, T span) {
		Object[] spans = editable.getSpans(0, editable.length(), spanClass);
		Intrinsics.checkNotNullExpressionValue(spans, "editable.getSpans(0, editable.length, spanClass)");
		return Arrays.asList(spans).contains(span);
	}

	private List<T> collectMatchingSpans(Editable editable) {
		ArrayList<T> deadSpans	= new ArrayList<T>();
		for (SpanRange<T> entry : spans) {
			// Keep the spans touched by the last delete or replace.
			if (overlaps(entry.getStart(), entry.getEnd())) {
				deadSpans.add(entry.getSpan());
			}
		}
		return deadSpans;
	}

	private void snapshotSpans() {
		spans.clear();
		Editable editable = editText.getEditableText();
		Object[] allSpans = editable.getSpans(0, editable.length(), spanClass);
		Intrinsics.checkNotNullExpressionValue(allSpans, "getSpans(0, length, spanClass)");
		for (Object span : allSpans) {
			SpanRange<Object> entry = new SpanRange<Object>(editable.getSpanStart(span),
					editable.getSpanEnd(span), span);
			spans.add((SpanRange<T>) entry);
		}
	}

	/**
	 * Ranges are half-open: the removed range [pendingStart, pendingStart + pendingCount) must
	 * intersect [start, end). For a span from 4 to 9, removing one character at 8 matches, but
	 * removing one at 9 does not. When nothing was removed, the insert is only logged.
	 */
	private boolean overlaps(int start, int end) {
		Log.d("SF", "SPAN " + start + " to " + end);
		if (this.pendingCount > 0) {
			// Invalidate only if the edit overlapped the span.
			int leftEdge = pendingStart;
			int rightEdge = pendingStart + pendingCount;
			Log.d("SF", "Delete/Replace " + leftEdge + " to " + rightEdge);
			if ((leftEdge < end) && (rightEdge > start)) {
				return true;
			}
		} else if (this.newCount > 0) {
			Log.d("SF", "Insert " + newStart + " to " + (newStart + newCount));
			// A pure insertion never invalidates a span.
		}

		return false;
	}

	@Override
	public void afterTextChanged(Editable editable) {
		Intrinsics.checkNotNullParameter(editable, "editable");
		// Also true during the deletions below, whose callbacks then return early.
		if (isLocked()) return;

		lock();
		Iterator<T> it = this.collectMatchingSpans(editable).iterator();
		while (it.hasNext()) {
			T span = it.next();
			if (this.containsSpan(editable, span)) {
				// Positions are read again after the edit, so the text still left in the span is
				// what gets deleted.
				int start = editable.getSpanStart(span);
				int end = editable.getSpanEnd(span);
				editable.removeSpan(span);
				editable.delete(start, end);
			}
		}
		unlock();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		Intrinsics.checkNotNullParameter(s, "s");
		if (isLocked()) return;

		// A count of 0 means a pure insertion, which overlaps treats as touching no span.
		this.pendingStart = start;
		this.pendingCount = count;
		editText.getText().toString();
		snapshotSpans();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Intrinsics.checkNotNullParameter(s, "s");
		if (isLocked()) return;

		newStart = start;
		newCount = count;
	}

	public final boolean isLocked() {
		return this.lockDepth != 0;
	}

	/**
	 * A counter, so nested locks need one unlock each.
	 */
	public final void lock() {
		this.lockDepth++;
	}

	public final void unlock() {
		this.lockDepth--;
	}
}
