package host;

import android.app.Activity;
import android.view.View;

import com.zentatec.forevermapngtrial.R;

/** The app's slide-in menu, as the user opens it from a screen's menu button and picks an item. */
public final class Menu {

    /** Time the menu takes to slide in or out. */
    private static final long SLIDE_MS = 500;

    private Menu() {
    }

    /** Opens the menu on the screen, taps the item and hands over the screen the app opens for it. */
    public static <T extends Activity> T open(Activity screen, int item, Class<T> type) throws Exception {
        View button = screen.findViewById(R.id.menu_bar_button);
        if (button.getVisibility() != View.VISIBLE) {
            throw new AssertionError(screen.getClass().getSimpleName() + " shows no menu button");
        }
        button.performClick();
        App.run(SLIDE_MS);
        screen.findViewById(item).performClick();
        return App.next(type);
    }
}
