package tv.velbedex.content;

/**
 * Names the content to play: its type and its Velbedex id (a channel id for live content, a
 * video id for recorded content).
 */
public final class ContentDescriptor {
    public final ContentType contentType;
    public final String contentId;

    public ContentDescriptor(ContentType contentType, String contentId) {
        this.contentType = contentType;
        this.contentId = contentId;
    }

    @Override
    public String toString() {
        return "ContentDescriptor{" +
                "contentType=" + contentType +
                ", contentId='" + contentId + '\'' +
                '}';
    }
}
