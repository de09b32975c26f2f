package mobi.dorvemex.tattoo.photo.editor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
