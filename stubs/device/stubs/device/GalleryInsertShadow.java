// Stands in for the phone's image decoder behind MediaStore.Images.Media.insertImage(resolver, path, ...): since
// Android 10 it decodes the file through ImageDecoder's file-descriptor source, which Robolectric's default graphics
// mode lacks (the decoder comes back null). This shadow decodes the file with BitmapFactory and hands the bitmap to
// the framework's own insertImage(resolver, bitmap, ...). Named in src/test/resources/robolectric.properties.
package stubs.device;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import java.io.FileNotFoundException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

@Implements(MediaStore.Images.Media.class)
public class GalleryInsertShadow extends ShadowMediaStore.ShadowImages.ShadowMedia {
    @Implementation
    protected static String insertImage(ContentResolver resolver, String imagePath, String name, String description)
            throws FileNotFoundException {
        Bitmap image = BitmapFactory.decodeFile(imagePath);
        if (image == null) throw new FileNotFoundException(imagePath);
        return MediaStore.Images.Media.insertImage(resolver, image, name, description);
    }
}
