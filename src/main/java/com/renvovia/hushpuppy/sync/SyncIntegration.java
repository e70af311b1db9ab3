package com.renvovia.hushpuppy.sync;

/**
 * Integration with library user.  In this case, this entails offering up a means
 * for logging.
 */
public class SyncIntegration {

    /**
     * Logger.
     */
    public interface ILogger {
        /**
         * Log a trace message.
         *
         * @param message  the message.
         */
        void trace(String message);

        /**
         * Log a debug message.
         *
         * @param message  the message.
         */
        void debug(String message);

        /**
         * Log an info message.
         *
         * @param message  the message.
         */
        void info(String message);

        /**
         * Log a warn message.
         *
         * @param message  the message.
         */
        void warn(String message);

        /**
         * Log a message with a warn level and a cause.
         *
         * @param message  the message.
         * @param cause  the cause.
         */
        void warn(String message, Throwable cause);

        /**
         * Log a message with an error level.
         *
         * @param message  the message.
         */
        void error(String message);

        /**
         * Log a message with an error level and a cause.
         *
         * @param message  the message.
         * @param cause  the cause.
         */
        void error(String message, Throwable cause);
    }

    /**
     * Delegate.
     */
    public interface IDelegate {
        /**
         * Get a logger by category.
         *
         * @param category  the category.
         * @return the logger.
         */
        ILogger getLogger(Class<?> category);

        /**
         * A means to run code.
         */
        void go();
    }

    private static IDelegate delegate;

    /**
     * Set the delegate.
     *
     * @param delegate  the delegate.
     */
    public static void setDelegate(IDelegate delegate) {
        SyncIntegration.delegate = delegate;
    }

    /**
     * Get the delegate.
     *
     * @return the delegate.
     */
    public static IDelegate getDelegate() {
        if (delegate == null) throw new IllegalStateException("sync integration not yet configured");
        return delegate;
    }

}
