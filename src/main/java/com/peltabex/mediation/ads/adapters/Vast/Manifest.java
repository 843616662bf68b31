/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant for this package.
 */
package com.peltabex.mediation.ads.adapters.Vast;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "sg.gumi.alchemistww.permission.C2D_MESSAGE";
    }
}
