/*
 * Wraps an Executor so tasks reach the delegate only until the cancelled flag is raised.
 */
package capture.overlay;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class GatedExecutor implements Executor {

    public final AtomicBoolean cancelled = new AtomicBoolean();
    public final Executor delegate;

    public GatedExecutor(@NonNull Executor delegate) {
        this.delegate = delegate;
    }

    // Drops tasks once cancelled, both on submit and right before running
    @Override
    public void execute(@NonNull Runnable runnable) {
        if (cancelled.get()) return;
        delegate.execute(() -> {
            // This check is repeated because the flag may be set while the task waits in the
            // delegate's queue. A task that has already started is not interrupted.
            if (cancelled.get()) return;
            runnable.run();
        });
    }
}
