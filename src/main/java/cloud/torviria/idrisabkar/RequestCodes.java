package cloud.torviria.idrisabkar;

/**
 * Hands out request codes for PendingIntents. Each call returns a new value, so intents that
 * differ only in their extras are not merged into one.
 */
final class RequestCodes {
    private static int nextCode = 0;

    private RequestCodes() {
    }

    static synchronized int nextRequestCode() {
        // Codes start at 0 in each process. Synchronized so two threads never get the same code.
        return nextCode++;
    }
}
