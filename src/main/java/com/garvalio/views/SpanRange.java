/*
 * Immutable triple of a span object and the start and end offsets it had, compared by value so
 * that equal ranges of the same span match.
 */
package com.garvalio.views;

import kotlin.jvm.internal.Intrinsics;

final class SpanRange<T> {
	private final int start;
	private final int end;
	private final T span;

	public SpanRange(int start, int end, T span) {
		super();
		this.start = start;
		this.end = end;
		this.span = span;
	}

	public final int getEnd() {
		return end;
	}

	public final T getSpan() {
		return span;
	}

	public final int getStart() {
		return start;
	}

	/**
	 * Equal when it is the same instance, or a SpanRange with the same start and end whose spans
	 * are both null or equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (o instanceof SpanRange) {
				SpanRange that = (SpanRange) o;
				if (this.start != that.start) {
					return false;
				} else if (this.end != that.end) {
					return false;
				} else if (!Intrinsics.areEqual(this.span, that.span)) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals: start 2, end 5 and a null span give (2*31+5)*31 = 2077.
		int result = start;
		result = result * 31 + end;
		result = result * 31 + (span != null ? span.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "Span(start=" + this.start + ", end=" + this.end
				+ ", span=" + this.span + ")";
	}
}
