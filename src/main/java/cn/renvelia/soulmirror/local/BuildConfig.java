package cn.renvelia.soulmirror.local;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.renvelia.soulmirror.local";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.13.0";
    public static final int VERSION_CODE = 31300;
    public static final String NATIVE_ABI = "arm64-v8a";
}
