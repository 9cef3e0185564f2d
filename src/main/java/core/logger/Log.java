package core.logger;

/**
 * App-wide logging under one tag, written to android.util.Log.
 */
public class Log {

    private static final String TAG = "Movies";

    public static void i(Object message) {
        // String.valueOf logs a null message as "null" instead of throwing.
        android.util.Log.i(TAG, String.valueOf(message));
    }

    public static void e(Throwable throwable) {
        // Passing the throwable also writes its stack trace.
        android.util.Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
