package cloud.briroro.siyara.nativewhisper;

public final class R {
    private R() {}
}
