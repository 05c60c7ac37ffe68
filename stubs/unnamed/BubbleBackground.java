// Stand-in for android-maps-utils' BubbleDrawable (it needs Play services maps, not on Maven Central):
// a plain rounded rectangle in the colour set.
package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;

public class BubbleBackground extends GradientDrawable {
    public BubbleBackground(Resources resources) {
        setCornerRadius(4 * resources.getDisplayMetrics().density);
    }
}
