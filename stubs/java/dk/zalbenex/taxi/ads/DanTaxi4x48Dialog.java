// Stand-in for the ad dialog of the maker's ads library (dk.zalbenex.taxi.ads): a plain Dialog that
// adds no content itself; the caller sets the content view (not served by any registry here).
package dk.zalbenex.taxi.ads;

import android.app.Dialog;
import android.content.Context;

public class DanTaxi4x48Dialog extends Dialog {
	public DanTaxi4x48Dialog(Context context) {
		super(context);
	}
}
