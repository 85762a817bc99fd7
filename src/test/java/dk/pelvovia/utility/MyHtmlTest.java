/*
 * Checks that MyHtml.fromHtml renders each item of an ordered list with its running number, as "1.
 * " and "2. ".
 */
package dk.pelvovia.utility;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyHtmlTest {

	@Test
	public void orderedListItemsAreNumbered() {
		String text = MyHtml.fromHtml("<ol><li>Stops</li><li>Changes</li></ol>").toString();
		assertTrue(text, text.contains("1. Stops") && text.contains("2. Changes"));
	}
}
