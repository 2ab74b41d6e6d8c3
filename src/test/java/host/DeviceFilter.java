package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A list's filter as on a device: Robolectric's own shadow filters at once, inside filter(), while
 * Android filters on its worker thread and publishes the results on the main thread afterwards (so a
 * search box's text watcher has finished before they come). This lets Android's Filter do its work.
 * Listed in robolectric.properties.
 */
@Implements(Filter.class)
public class DeviceFilter {

    @RealObject
    private Filter filter;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        reflector(FilterReflector.class, filter).filter(constraint, listener);
    }

    @ForType(Filter.class)
    interface FilterReflector {

        @Direct
        void filter(CharSequence constraint, Filter.FilterListener listener);
    }
}
