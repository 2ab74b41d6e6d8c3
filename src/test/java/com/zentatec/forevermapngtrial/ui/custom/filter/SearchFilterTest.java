/*
 * Checks that the list filter keeps items whose name, or a word in it, begins with the typed text,
 * ignoring case. It also checks that an empty text brings back the full list. Both filter steps
 * are called directly, so the result is ready without waiting.
 */
package com.zentatec.forevermapngtrial.ui.custom.filter;

import static org.junit.Assert.assertEquals;

import android.widget.ArrayAdapter;

import com.zentatec.forevermapngtrial.model.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchFilterTest {

    @Test
    public void keepsOnlyTheItemsWhoseNameOrAWordOfItStartsWithTheText() {
        // With "bEr", "Anna Berg" matches on its second word and "Bert" on its start. "Albert"
        // holds "ber" only inside a word and "Carl" lacks it, so both drop out.
        List<Contact> all = new ArrayList<Contact>();
        for (String name : new String[] { "Anna Berg", "Bert", "Albert", "Carl" }) {
            Contact contact = new Contact();
            contact.setName(name);
            all.add(contact);
        }
        // The adapter's own list, a copy of all; the test expects publishResults to change it,
        // which is why shown is read afterwards.
        List<Contact> shown = new ArrayList<Contact>(all);
        SearchFilter<Contact> filter = new SearchFilter<Contact>(
                new ArrayAdapter<Contact>(RuntimeEnvironment.getApplication(), 0, shown), shown, all);

        filter.publishResults("bEr", filter.performFiltering("bEr"));
        List<String> names = new ArrayList<String>();
        for (Contact contact : shown) {
            names.add(contact.getName());
        }
        assertEquals(Arrays.asList("Anna Berg", "Bert"), names);

        // The empty text must restore every item in its first order, so all and shown compare
        // equal.
        filter.publishResults("", filter.performFiltering(""));
        assertEquals(all, shown);
    }
}
