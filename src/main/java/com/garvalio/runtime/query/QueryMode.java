/*
 * Declares an enum with no constants, so only null can hold its type.
 */
package com.garvalio.runtime.query;

public enum QueryMode {
}
