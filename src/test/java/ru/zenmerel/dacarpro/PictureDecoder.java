package ru.zenmerel.dacarpro;

import android.graphics.ImageDecoder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * Robolectric's default graphics mode decodes pictures from streams, but has no shadow for Android 15's
 * file-descriptor form of ImageDecoder.nCreate, which ImageView.setImageURI takes for file:// and
 * content:// pictures; this one reads the descriptor as a stream (registered in robolectric.properties).
 */
@Implements(ImageDecoder.class)
public class PictureDecoder extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
        return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, src);
    }
}
