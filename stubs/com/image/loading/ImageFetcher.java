// Replacement for the image loader com.image.loading.ImageFetcher, which is not served. It loads an
// image file into an ImageView by handing the work to Glide (served), keyed by the file's last
// change so that a file written again under the same name is read again.
package com.image.loading;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;

public class ImageFetcher {

    private final Activity activity;
    private File file;

    private ImageFetcher(Activity activity) {
        this.activity = activity;
    }

    public static ImageFetcher from(Activity activity) {
        return new ImageFetcher(activity);
    }

    public ImageFetcher load(File file) {
        this.file = file;
        return this;
    }

    /**
     * Decodes the file off the main thread and shows it in the view once it is ready.
     */
    public void into(ImageView imageView) {
        Glide.with(activity)
                .load(file)
                .signature(new StringSignature(String.valueOf(file.lastModified())))
                .into(imageView);
    }
}
