// Stand-in for Umeng Share's media base class: a shared item with an optional thumbnail.
package com.umeng.socialize.media;

public abstract class BaseMediaObject {
    private UMImage thumb;

    public void setThumb(UMImage thumb) { this.thumb = thumb; }

    public UMImage getThumb() { return thumb; }
}
