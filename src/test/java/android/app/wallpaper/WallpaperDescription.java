// Host fix for the tests: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class,
// which SDK 35's android-all lacks, so WallpaperManager could not load at all. Only its name is needed.
package android.app.wallpaper;

/**
 * Lives in the test source set, so it is on the classpath only when the tests run.
 */
public final class WallpaperDescription {
}
