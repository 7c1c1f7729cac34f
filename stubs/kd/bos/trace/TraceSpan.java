// Stand-in for the business platform (not the platform's code): a trace span that does nothing.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
