/*
 * Mutable holder of one media item; MediaServer decodes the id as the Base64 file path, and
 * DlnaService reads all four fields to build SetAVTransportURI.
 */
package request;

/** The media to cast: mediaType 1 picture, 2 video, 3 audio. */
public class CastRequest {
    private String id;
    private String url;
    private String name;
    /**
     * DlnaService maps any value other than 1 or 2 to an audio item.
     */
    private int mediaType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }
}
