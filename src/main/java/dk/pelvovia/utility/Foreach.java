/*
 * Wraps view children and JSON objects and arrays as Iterables for for-each loops. Each call to
 * iterator() starts a new index, and null or parentless inputs give an empty loop rather than
 * throwing. setEnabledRecursive builds on childrenOf to walk a whole view tree.
 * SetEnabledRecursiveSpecialCase views are told through their own method.
 */
package dk.pelvovia.utility;

import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Iterables for use in for-each loops. Each result can be looped over more than once.
 */
public abstract class Foreach {
	/**
	 * A view that only gates its clicks when its fragment is enabled or disabled, and keeps its own
	 * setEnabled for its real state.
	 */
	public interface SetEnabledRecursiveSpecialCase {
		void setEnabledFromFragment(boolean enabled);
	}

	/**
	 * The direct children of the group.
	 */
	public static Iterable<View> childrenOf(final ViewGroup g) {
		// hasNext reads the child count on each call, so children added or removed during a loop
		// change where it ends.
		return () -> new Iterator<View>() {
			private int _index = 0;

			@Override
			public boolean hasNext() {
				return _index < g.getChildCount();
			}

			@Override
			public View next() {
				return g.getChildAt(_index++);
			}
		};
	}

	/**
	 * The children of the view's parent, the view itself included.
	 */
	public static Iterable<View> siblingsOf(View v) {
		// A view without a parent, or whose parent is not a ViewGroup, gives an empty loop.
		if (!(v.getParent() instanceof ViewGroup))
			return Collections.emptyList();
		return childrenOf((ViewGroup) v.getParent());
	}

	/**
	 * The keys of the object.
	 */
	public static Iterable<String> iterator(final JSONObject o) {
		// A null object or array loops zero times instead of throwing.
		if (o == null)
			return Collections.emptyList();
		// keys() is called again for each loop, so each loop starts from the first key.
		return () -> o.keys();
	}

	/**
	 * The elements of the array.
	 */
	public static Iterable<Object> iterator(final JSONArray a) {
		if (a == null)
			return Collections.emptyList();
		return () -> new Iterator<Object>() {
			private int _index = 0;

			@Override
			public boolean hasNext() {
				return _index < a.length();
			}

			@Override
			public Object next() {
				// opt returns the stored element without conversion.
				return a.opt(_index++);
			}
		};
	}

	/**
	 * Enables or disables the view and everything below it. A SetEnabledRecursiveSpecialCase is
	 * told through setEnabledFromFragment instead of setEnabled.
	 */
	public static void setEnabledRecursive(View v, boolean enabled) {
		if (v == null)
			return;
		// The special-case view decides itself how to react; its plain setEnabled is not called
		// here.
		if (v instanceof SetEnabledRecursiveSpecialCase)
			((SetEnabledRecursiveSpecialCase) v).setEnabledFromFragment(enabled);
		else
			v.setEnabled(enabled);
		// Children are visited whether or not the parent is a special case, so the whole tree is
		// changed.
		if (v instanceof ViewGroup)
			for (View child : childrenOf((ViewGroup) v))
				setEnabledRecursive(child, enabled);
	}
}
