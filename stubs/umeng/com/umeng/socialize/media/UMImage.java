// Stand-in for Umeng Share's UMImage: an image to share, made from a bitmap.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage extends BaseMediaObject {
    public final Bitmap bitmap;

    public UMImage(Context context, Bitmap bitmap) { this.bitmap = bitmap; }
}
