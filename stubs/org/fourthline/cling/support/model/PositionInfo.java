// Stand-in for Cling's PositionInfo (Cling is not served): what a renderer's GetPositionInfo answered.
package org.fourthline.cling.support.model;

public class PositionInfo {
    public final long track;
    public final String trackDuration;
    public final String trackURI;
    public final String relTime;

    public PositionInfo(long track, String trackDuration, String trackURI, String relTime) {
        this.track = track;
        this.trackDuration = trackDuration;
        this.trackURI = trackURI;
        this.relTime = relTime;
    }
}
