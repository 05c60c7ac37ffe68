// Stand-in for the analytics library's exception reporter: an uncaught exception is sent as a
// fatal event, then handed to the handler that was in place before.
package unnamed;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final StationInfo stationInfo;
    private final Thread.UncaughtExceptionHandler previous;
    private ThreadErrorFormatter reportListener;

    public CrashHandler(StationInfo stationInfo, Thread.UncaughtExceptionHandler previous) {
        this.stationInfo = stationInfo;
        this.previous = previous;
    }

    public void setReportListener(ThreadErrorFormatter reportListener) {
        this.reportListener = reportListener;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        String description = reportListener == null ? e.toString() : reportListener.format(thread.getName(), e);
        stationInfo.send(new AnalyticsEvent.ErrorBuilder().description(description).fatal(true).build());
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
