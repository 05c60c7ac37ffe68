// Stand-in for Play services' open-source licence text; without Play services there is none.
package unnamed;

import android.content.Context;

public class AboutText {
    public static CharSequence getAboutText(Context context) {
        return "";
    }
}
