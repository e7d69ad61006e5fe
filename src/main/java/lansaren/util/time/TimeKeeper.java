package lansaren.util.time;

/**
 * A clock that is cheap to read: currentTime is the current time in milliseconds, refreshed every
 * millisecond by a daemon thread.
 */
public final class TimeKeeper {
    public static volatile long currentTime = System.currentTimeMillis();

    static {
        Thread thread = new Thread(() -> {
            while (true) {
                currentTime = System.currentTimeMillis();
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "TimeKeeper");
        thread.setDaemon(true);
        thread.start();
    }

    private TimeKeeper() {
    }
}
