/*
 * setMedia stores the request, startCast opens a new CastSession on a DlnaService for the "device"
 * URL in the "cast" preferences, and each other method queues one command on that session,
 * reporting to its listener on the main thread.
 */
package session;

import android.content.Context;
import android.content.SharedPreferences;
import callback.CastListener;
import request.CastRequest;
import service.DlnaService;
import service.MediaServer;

/** Casts to the renderer that the setting "device" names (the URL of its device description). */
public class CastManager {
    private final SharedPreferences settings;
    private final MediaServer server = new MediaServer();
    private CastRequest media;
    private CastSession<DlnaService> session;

    public CastManager(Context context) {
        settings = context.getSharedPreferences("cast", Context.MODE_PRIVATE);
    }

    public void setMedia(CastRequest request) {
        media = request;
    }

    public void startCast(CastListener listener) {
        // Captured now, so a later setMedia does not change this queued command.
        CastRequest request = media;
        // An unset preference gives an empty URL, which fails on the worker and reaches onError.
        session = new CastSession<>(new DlnaService(settings.getString("device", ""), server));
        // Both steps form one command, so the listener hears a single onSuccess or onError.
        session.send(service -> {
            service.setMedia(request);
            service.play();
            return null;
        }, listener);
    }

    public void play(CastListener listener) {
        // Needs startCast first; with no session this throws NullPointerException on the calling
        // thread.
        session.send(service -> { service.play(); return null; }, listener);
    }

    public void pause(CastListener listener) {
        session.send(service -> { service.pause(); return null; }, listener);
    }

    public void setMute(boolean mute, CastListener listener) {
        session.send(service -> { service.setMute(mute); return null; }, listener);
    }

    public void getPositionInfo(CastListener listener) {
        // The PositionInfo result reaches onReceived before onSuccess.
        session.send(DlnaService::getPositionInfo, listener);
    }

    public void stopCast(CastListener listener) {
        session.send(service -> { service.stop(); return null; }, listener);
    }
}
