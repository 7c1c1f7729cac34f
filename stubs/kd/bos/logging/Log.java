// Stand-in for the business platform (not the platform's code): logging, which does nothing here.
package kd.bos.logging;

public interface Log {
    default void info(String message, Object... args) {
    }

    default void warn(String message, Object... args) {
    }

    default void error(String message, Object... args) {
    }

    default void debug(String message, Object... args) {
    }
}
