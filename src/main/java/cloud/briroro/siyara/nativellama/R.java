package cloud.briroro.siyara.nativellama;

public final class R {
    private R() {}
}
