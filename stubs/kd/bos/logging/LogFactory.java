// Stand-in for the business platform (not the platform's code).
package kd.bos.logging;

public class LogFactory {
    private static final Log LOG = new Log() {
    };

    public static Log getLog(Class<?> cls) {
        return LOG;
    }
}
