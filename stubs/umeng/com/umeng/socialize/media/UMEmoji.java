// Stand-in for Umeng Share's UMEmoji: an animated emoji (a GIF file) to share.
package com.umeng.socialize.media;

import android.content.Context;
import java.io.File;

public class UMEmoji extends BaseMediaObject {
    public final File file;

    public UMEmoji(Context context, File file) { this.file = file; }
}
