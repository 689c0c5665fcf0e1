/*
 * WORKER is static, so the commands of every session share one thread and run in the order sent,
 * even across sessions. A command that throws skips onSuccess; its listener gets onError with code
 * -1 and the exception's text.
 */
package session;

import android.os.Handler;
import android.os.Looper;
import callback.CastListener;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import service.CastService;

/** Runs a renderer's commands one at a time on a worker thread and answers on the main thread. */
public class CastSession<S extends CastService<?, ?>> {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final S service;
    private final Handler main = new Handler(Looper.getMainLooper());

    public CastSession(S service) {
        this.service = service;
    }

    public interface Command<S> {
        Object run(S service) throws Exception;
    }

    public void send(Command<S> command, CastListener listener) {
        WORKER.execute(() -> {
            try {
                Object result = command.run(service);
                main.post(() -> {
                    // A null result, as from the commands that return null, produces only
                    // onSuccess.
                    if (result != null) listener.onReceived(this, result);
                    listener.onSuccess(this);
                });
            } catch (Exception e) {
                // e.toString gives the exception's class name followed by its message.
                main.post(() -> listener.onError(this, -1, e.toString()));
            }
        });
    }
}
