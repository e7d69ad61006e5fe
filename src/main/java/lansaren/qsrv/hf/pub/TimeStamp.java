package lansaren.qsrv.hf.pub;

public final class TimeStamp {
    private TimeStamp() {
    }

    /**
     * The nanoseconds within the millisecond of a nanosecond time (0..999999); an unset time
     * (Long.MIN_VALUE) gives 0.
     */
    public static int getNanosComponent(long nanoTime) {
        return nanoTime == Long.MIN_VALUE ? 0 : (int) Math.floorMod(nanoTime, 1_000_000L);
    }
}
