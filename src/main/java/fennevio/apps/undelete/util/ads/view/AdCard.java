/*
 * An ad entry that can load its image, be shown, and be released.
 */
package fennevio.apps.undelete.util.ads.view;

import android.widget.ImageView;

public interface AdCard {
    String getId();

    String getName();

    void loadImage(ImageView imageView);

    void show();

    void release();
}
