package lanritra.ovi.flashlight;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean(null);
}
