package service;

import request.CastRequest;

/**
 * One kind of renderer, addressed by a D and reporting its position as a P.
 * Each command blocks until the renderer answered and throws when it failed.
 */
public abstract class CastService<D, P> {
    /**
     * Fixed for the service's life; DlnaService uses the URL of the device description.
     */
    protected final D device;

    protected CastService(D device) {
        this.device = device;
    }

    public abstract void setMedia(CastRequest request) throws Exception;

    public abstract void play() throws Exception;

    public abstract void pause() throws Exception;

    public abstract void stop() throws Exception;

    public abstract void setMute(boolean mute) throws Exception;

    public abstract P getPositionInfo() throws Exception;
}
