package callback;

import service.CastService;
import session.CastSession;

/** Hears how a cast command ended; always called on the main thread. */
public interface CastListener {
    /**
     * Called on the main thread after the command finished without throwing.
     */
    void onSuccess(CastSession<? extends CastService<?, ?>> cast);

    void onError(CastSession<? extends CastService<?, ?>> cast, int code, String msg);

    /**
     * Called just before onSuccess, and only when the command returned a non-null result.
     */
    void onReceived(CastSession<? extends CastService<?, ?>> cast, Object... args);
}
