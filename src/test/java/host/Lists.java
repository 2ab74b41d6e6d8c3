package host;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

/** What the user reads and taps in the app's lists: the rows of a list, the suggestions of a field. */
public final class Lists {

    private Lists() {
    }

    /** The texts of the views of the given id in the rows of a list, in order. */
    public static List<String> texts(ListView list, int id) {
        shadowOf(list).populateItems();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View text = list.getChildAt(i).findViewById(id);
            if (text instanceof TextView) {
                texts.add(((TextView) text).getText().toString());
            }
        }
        return texts;
    }

    /** The row of a list whose view of the given id shows the text. */
    public static View row(ListView list, int id, String text) {
        List<String> texts = texts(list, id);
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " is not among " + texts);
    }

    /** The row of a list that shows the text in any of its views. */
    public static View row(ListView list, String text) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row shows " + text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The suggestions a field's drop-down shows. */
    public static List<String> suggestions(AutoCompleteTextView field) {
        List<String> names = new ArrayList<String>();
        ListPopupWindow dropDown = ReflectionHelpers.getField(field, "mPopup");
        for (int i = 0; dropDown.isShowing() && i < field.getAdapter().getCount(); i++) {
            names.add(String.valueOf(field.getAdapter().getItem(i)));
        }
        return names;
    }

    /** Taps a suggestion of a field's drop-down. */
    public static void pick(AutoCompleteTextView field, String suggestion) {
        int position = suggestions(field).indexOf(suggestion);
        if (position < 0) {
            throw new AssertionError(suggestion + " is not among " + suggestions(field));
        }
        ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).performItemClick(position);
    }
}
