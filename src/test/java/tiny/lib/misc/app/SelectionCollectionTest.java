/*
 * Checks that removing an item that was never selected, or removing the same item twice, leaves
 * the count unchanged. Of a, b and c, only a and b are selected; removing c answers false, and two
 * removals of a leave just b, a size of 1.
 */
package tiny.lib.misc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectionCollectionTest {

    @Test
    public void removingAnUnselectedItemOrTheSameItemTwiceKeepsTheSize() {
        SelectionCollection<String> selection = new SelectionCollection<>(Arrays.asList("a", "b", "c"));
        selection.add("a");
        selection.add("b");

        assertFalse(selection.remove("c"));
        selection.remove("a");
        selection.remove("a");

        assertEquals(1, selection.size());
        assertTrue(selection.contains("b"));
    }
}
