/*
 * Turns HTML into styled text with list support. fromHtml renames the list tags to myul, myol and
 * myli and passes a fresh MyTagHandler. That handler keeps a stack of open lists and remembers
 * where each item starts. When an item closes, it ends the item with a newline and a margin span
 * sized by the nesting depth.
 */
package dk.pelvovia.utility;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.XMLReader;

public abstract class MyHtml {
	/**
	 * Like Html.fromHtml(String), but with a TagHandler that renders ul, ol and li lists. The tags
	 * are renamed first, since Html handles ul and li itself from API 24 on and never passes them on.
	 */
	@SuppressWarnings("deprecation")
	public static CharSequence fromHtml(String htmlSrc) {
		// The \b limits the rename to whole tag names, so <link> is left alone while </li> becomes
		// </myli>; $1 keeps the slash of closing tags.
		return Html.fromHtml(htmlSrc.replaceAll("(?i)<(/?)(ul|ol|li)\\b", "<$1my$2"), null, new MyTagHandler());
	}

	private static class MyTagHandler implements Html.TagHandler {
		private static class ListEntry {
			public String tag;
			public int liOpenPos;
			int index;

			public ListEntry(String tag) {
				this.tag = tag;
			}
		}

		/**
		 * Stack of open lists whose size is the nesting depth; each fromHtml call gets a new
		 * handler, so the stack always starts empty.
		 */
		private List<ListEntry> parents = new ArrayList<>();

		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			switch (tag) {
				case "myul":
				case "myol":
					if (opening) {
						parents.add(new ListEntry(tag));
					} else {
						parents.remove(parents.size() - 1);
					}
					break;
				case "myli":
					// An item must sit inside a list; with an empty stack, get(-1) throws.
					ListEntry listEntry = parents.get(parents.size() - 1);

					if (opening) {
						listEntry.liOpenPos = output.length();
					} else {
						// `output` is appended to like `StringBuilder`
						// the `liOpenPos` is the point where this sub-tag started (text could not have been inserted before)
						// `parents.size()` gives us the level of nesting of the list relative to the text.

						switch (listEntry.tag) {
							case "myul":
								output.append("\n");
								// Indent grows by 15 per level, so an item in a list nested inside
								// another list gets a bullet gap of 30.
								output.setSpan(new BulletSpan(parents.size() * 15), listEntry.liOpenPos,
										output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								break;

							case "myol":
								// index counts the closed items of this list only, so the third
								// item gets "3. " and a nested ol numbers from 1 again.
								listEntry.index++;
								output.append("\n");
								output.setSpan(new LeadingMarginSpan.Standard(parents.size() * 15), listEntry.liOpenPos,
										output.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // the number inserted at its start stays inside
								output.insert(listEntry.liOpenPos, listEntry.index + ". ");
								break;
						}
					}
					break;
			}
		}
	}
}
