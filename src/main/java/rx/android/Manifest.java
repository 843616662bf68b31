/*
 * Holds one permission name string constant, grouped under a nested class.
 */
package rx.android;

/**
 * AndroidManifest
 */
public final class Manifest {

    public static final class permission {
        /**
         * Compile-time constant, so callers inline this value when compiled.
         */
        public static final String C2D_MESSAGE = "sg.gumi.alchemistww.permission.C2D_MESSAGE";
    }
}
