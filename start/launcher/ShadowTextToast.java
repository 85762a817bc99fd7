/*
 * Serves as Robolectric's shadow of Toast.makeText: it builds the toast as Robolectric does and,
 * when the app targets below API 30, attaches a TextView holding the text, so getView() is not
 * null.
 */
package launcher;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's text toasts have no view; a device gives them one for apps that target API 29 or
 * lower, as this one does, and the app measures it (BaseMenuItem's tooltips).
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		// A target of 29 gets the view and 30 gets none.
		if (context.getApplicationInfo().targetSdkVersion < 30) {
			TextView view = new TextView(context);
			view.setText(text);
			toast.setView(view);
		}
		return toast;
	}
}
