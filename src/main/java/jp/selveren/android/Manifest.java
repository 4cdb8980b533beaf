/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package jp.selveren.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.selveren.android.permission.C2D_MESSAGE";
    }
}
