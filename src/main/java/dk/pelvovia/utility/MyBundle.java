/*
 * Keeps one method's save and restore logic in a single list of val calls. Out writes each value
 * under a numbered key and returns it. In reads the value back, or returns the given one when the
 * key is missing. Keys come only from the call count, so both runs must make the same calls in the
 * same order. Fragment overloads store references through the FragmentManager instead of the
 * objects.
 */
package dk.pelvovia.utility;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Saves (Out) or restores (In) values with one and the same sequence of val() calls. The keys
 * come from a counter, so the calls must be made in the same order both ways. Out stores the
 * value and returns it unchanged; In returns the stored value, or the given one when nothing
 * was stored.
 */
public abstract class MyBundle {
	private static final String KEY_PREFIX = "MyBundle.";

	private final Bundle _bundle;
	private final boolean _restore;
	/**
	 * Counts the val calls made so far: three calls use the keys "MyBundle.0", "MyBundle.1" and
	 * "MyBundle.2".
	 */
	private int _count = 0;

	public static class In extends MyBundle {
		public In(Bundle bundle) {
			super(bundle, true);
			// The class loader is set so Parcelables of the app's own classes can be read back.
			bundle.setClassLoader(MyBundle.class.getClassLoader());
		}
	}

	public static class Out extends MyBundle {
		public Out(Bundle bundle) {
			super(bundle, false);
		}
	}

	private MyBundle(Bundle bundle, boolean restore) {
		_bundle = bundle;
		_restore = restore;
	}

	private String nextKey() {
		return KEY_PREFIX + _count++;
	}

	public boolean val(boolean x) {
		// Every overload takes its key first, even when nothing is stored, so later keys keep
		// their place.
		String key = nextKey();
		if (!_restore)
			_bundle.putBoolean(key, x);
		else if (_bundle.containsKey(key))
			return _bundle.getBoolean(key);
		return x;
	}

	public int val(int x) {
		String key = nextKey();
		if (!_restore)
			_bundle.putInt(key, x);
		else if (_bundle.containsKey(key))
			return _bundle.getInt(key);
		return x;
	}

	public long val(long x) {
		String key = nextKey();
		if (!_restore)
			_bundle.putLong(key, x);
		else if (_bundle.containsKey(key))
			return _bundle.getLong(key);
		return x;
	}

	public String val(String x) {
		String key = nextKey();
		if (!_restore)
			_bundle.putString(key, x);
		else if (_bundle.containsKey(key))
			return _bundle.getString(key);
		return x;
	}

	public <T extends Parcelable> T val(T x) {
		String key = nextKey();
		if (!_restore)
			_bundle.putParcelable(key, x);
		else if (_bundle.containsKey(key))
			return _bundle.getParcelable(key);
		return x;
	}

	public ArrayList<String> val(ArrayList<String> x) {
		String key = nextKey();
		if (!_restore)
			_bundle.putStringArrayList(key, x);
		else if (_bundle.containsKey(key))
			return _bundle.getStringArrayList(key);
		return x;
	}

	public List<String> val(List<String> x) {
		String key = nextKey();
		if (!_restore)
			_bundle.putStringArrayList(key, x == null ? null : new ArrayList<String>(x));
		else if (_bundle.containsKey(key))
			return _bundle.getStringArrayList(key);
		return x;
	}

	@SuppressWarnings("unchecked")
	public HashSet<String> val(HashSet<String> x) {
		String key = nextKey();
		// The set is stored as a Serializable, and the cast back is unchecked.
		if (!_restore)
			_bundle.putSerializable(key, x);
		else if (_bundle.containsKey(key))
			return (HashSet<String>) _bundle.getSerializable(key);
		return x;
	}

	/**
	 * A list of Parcelables. The hint only picks this overload; it is not used.
	 */
	public <T extends Parcelable> ArrayList<T> val(List<T> x, Parcelable typeHint) {
		String key = nextKey();
		// Any other List is copied into an ArrayList, and on save that copy is what gets returned.
		ArrayList<T> list = (x == null || x instanceof ArrayList) ? (ArrayList<T>) x : new ArrayList<T>(x);
		if (!_restore)
			_bundle.putParcelableArrayList(key, list);
		else if (_bundle.containsKey(key))
			return _bundle.getParcelableArrayList(key);
		return list;
	}

	/**
	 * A fragment of the manager. Only an added fragment is saved; one that can't be found again
	 * is restored as null.
	 */
	public <T extends Fragment> T val(T x, FragmentManager fm) {
		String key = nextKey();
		if (!_restore) {
			// A fragment that is null or not added is not stored, but its key is still used.
			// Restoring then finds no key and returns the value passed in.
			if (x != null && x.isAdded())
				fm.putFragment(_bundle, key, x);
		} else if (_bundle.containsKey(key))
			return getFragment(fm, key);
		return x;
	}

	/**
	 * A list of fragments of the manager, saved as its size and each added fragment. Fragments
	 * that can't be restored are left out.
	 */
	public <T extends Fragment> ArrayList<T> val(ArrayList<T> x, FragmentManager fm) {
		String key = nextKey();
		if (!_restore) {
			// The size goes under the key, with -1 for a null list, and each added fragment under
			// key.i. With three fragments where the second is not added, key.0 and key.2 are
			// stored.
			_bundle.putInt(key, x == null ? -1 : x.size());
			if (x != null)
				for (int i = 0; i < x.size(); i++)
					if (x.get(i).isAdded())
						fm.putFragment(_bundle, key + "." + i, x.get(i));
		} else if (_bundle.containsKey(key)) {
			int size = _bundle.getInt(key);
			// A stored -1 restores null, not an empty list.
			if (size < 0)
				return null;
			ArrayList<T> list = new ArrayList<T>();
			for (int i = 0; i < size; i++) {
				T f = getFragment(fm, key + "." + i);
				// Missing entries such as key.1 above come back null and are skipped, so the
				// restored list can be shorter than the saved one.
				if (f != null)
					list.add(f);
			}
			return list;
		}
		return x;
	}

	@SuppressWarnings("unchecked")
	private <T extends Fragment> T getFragment(FragmentManager fm, String key) {
		try {
			return (T) fm.getFragment(_bundle, key);
		} catch (IllegalStateException e) {
			return null;
		}
	}
}
