package threading;

import K3.t_2;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A {@link ThreadFactory} that creates new threads with a given name.
 */
public final class NamedThreadFactory implements ThreadFactory {

    /**
     * Threads are built by the platform default factory. Only their runnable and name are changed.
     */
    public final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

    public final String threadName;

    /**
     * Creates a new named thread factory.
     *
     * @param name The name for the threads.
     */
    public NamedThreadFactory(String name) {
        t_2.f(name, "Name must not be null");
        this.threadName = name;
    }

    @Override
    public final Thread newThread(Runnable r) {
        // Mode 0 resets the thread to default priority before r runs.
        GuardedRunnable wrappedRunnable = new GuardedRunnable(r, 0);
        Thread result = defaultFactory.newThread(wrappedRunnable);
        // Every thread gets this exact name, so names are not unique.
        result.setName(threadName);

        return result;
    }
}
