/*
 * Turns a throwable into one comma-separated line: "Error" plus its toString, then every stack
 * frame. A frame whose text contains "android" is left empty but keeps its comma. format puts the
 * thread name in front.
 */
package unnamed;

public class ExceptionFormatter implements ThreadErrorFormatter {

    public static String formatThrowable(Throwable e) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Error " + e.toString() + ",");
        for (StackTraceElement s : e.getStackTrace()) {
            String item = s.toString();
            if (!item.contains("android")) {
                stringBuilder.append(item);
            }
            stringBuilder.append(",");
        }
        return stringBuilder.toString();
    }

    @Override
    public String format(String threadName, Throwable e) {
        return "Thread " + threadName + "," + formatThrowable(e);

    }
}
