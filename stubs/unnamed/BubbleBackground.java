// Stand-in for android-maps-utils' BubbleDrawable (it builds on Play services maps, which needs the Google
// Play services app to draw, and the real class is package-private): a plain rounded rectangle in the
// colour set.
package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;

public class BubbleBackground extends GradientDrawable {
    public BubbleBackground(Resources resources) {
        setCornerRadius(4 * resources.getDisplayMetrics().density);
    }
}
