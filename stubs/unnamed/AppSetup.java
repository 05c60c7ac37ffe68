// Stand-in for a third-party SDK's start call; there is nothing to set up.
package unnamed;

import android.content.Context;

public class AppSetup {
    public static void init(Context context) {
    }
}
