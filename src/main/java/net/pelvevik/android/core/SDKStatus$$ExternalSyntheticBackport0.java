/*
 * Declares an empty public final class with no fields or methods.
 */
package net.pelvevik.android.core;

public final class SDKStatus$$ExternalSyntheticBackport0 {
}
