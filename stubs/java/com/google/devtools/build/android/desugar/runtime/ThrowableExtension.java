// Stand-in for the desugar runtime's ThrowableExtension (added by Android's D8/desugar at build
// time, not a published library). Only printStackTrace, as the app calls it.
package com.google.devtools.build.android.desugar.runtime;

/** Throwable helpers for desugared code; on this platform they use Throwable's own methods. */
public final class ThrowableExtension {

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
