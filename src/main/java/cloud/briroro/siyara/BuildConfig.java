package cloud.briroro.siyara;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cloud.briroro.siyara";
    public static final String BUILD_TYPE = "release";
    public static final String BASE_URL = "https://api.example";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.0.7";
}
