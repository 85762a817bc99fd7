/*
 * A single Robolectric test that works as a launcher. It starts the local replacement servers,
 * builds a Device, and runs the steps read from -Dsteps through it. It then saves a final
 * screenshot and prints the screen, the notifications and the requests the dispatch replacement
 * got. The steps are read twice: sim and deny steps run before the first activity starts, since
 * they change what the app meets at launch, and the rest run in order afterwards.
 */
package launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.DispatchServer;

/**
 * Starts the app as Android would, from the manifest's launcher activity, against the dispatch
 * and geocoder replacements on this machine, then does what -Dsteps says, step by step
 * (separated by ';'):
 *   tap X | tapat X FX FY | hold X | type X = text | back | menu | wait SECONDS | gps LAT LON ACCURACY | sim NUMBER | deny PERMISSION | network on|off | location on|off | permissions yes|no | away | date YYYY-MM-DD | time HH:MM | shot NAME | screen
 *   | home | reopen | push KEY=VALUE... | pushtoken TOKEN | pushesdeleted | notification
 * X is a view's id name or the text it shows. The screen is written to target/start/NAME.png
 * (last.png at the end) and its texts are printed. -Dactivity=CLASS starts that activity of the
 * manifest instead of the launcher activity; -Dqualifiers=... sets the device's (e.g. w1280dp-h800dp-land).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Servers.start();
		// Set before the Device and the first activity exist, so the launch uses that
		// configuration.
		if (!System.getProperty("qualifiers", "").isEmpty())
			RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
		Device d = new Device();
		String steps = System.getProperty("steps", "");
		for (String s : steps.split(";")) {
			if (s.trim().startsWith("sim "))
				d.sim(s.trim().substring(4).trim());
			if (s.trim().startsWith("deny "))
				d.deny("android.permission." + s.trim().substring(5).trim());
		}
		String activity = System.getProperty("activity", "");
		if (activity.isEmpty())
			d.launch();
		else
			d.start(new android.content.Intent().setClassName(RuntimeEnvironment.getApplication(), activity));
		// 1.5 s for the first screen to settle before the steps run.
		d.pass(1500);
		for (String s : steps.split(";")) {
			s = s.trim();
			// Skips empty pieces, such as the one after a trailing ';', and the steps already run
			// before launch.
			if (s.isEmpty() || s.startsWith("sim ") || s.startsWith("deny "))
				continue;
			System.out.println("> " + s);
			// Splits off the verb at the first run of whitespace: "type phone = 123" gives "type"
			// and "phone = 123".
			String[] w = s.split("\\s+", 2);
			String arg = w.length > 1 ? w[1] : "";
			switch (w[0]) {
			case "tap": d.tap(arg); break;
			// X cannot contain spaces here, because the argument is split on whitespace: "tapat
			// map 0.5 0.25".
			case "tapat": d.tapAt(arg.split("\\s+")[0], Float.parseFloat(arg.split("\\s+")[1]), Float.parseFloat(arg.split("\\s+")[2])); break;
			case "hold": d.longTap(arg); break;
			// Splits at the first '=', so the typed text may itself contain '='; both sides are
			// trimmed.
			case "type": d.type(arg.split("=", 2)[0].trim(), arg.split("=", 2)[1].trim()); break;
			// Year, month and day are split at '-'; the month goes on as 1-12.
			case "date": d.date(Integer.parseInt(arg.split("-")[0]), Integer.parseInt(arg.split("-")[1]), Integer.parseInt(arg.split("-")[2])); break;
			case "time": d.time(Integer.parseInt(arg.split(":")[0]), Integer.parseInt(arg.split(":")[1])); break;
			case "network": d.network(arg.equals("on")); break;
			case "location": d.location(arg.equals("on")); break;
			case "permissions": d.answerPermissions(arg.equals("yes")); break;
			case "away": d.away(); break;
			case "back": d.back(); break;
			case "menu": d.key(android.view.KeyEvent.KEYCODE_MENU); break;
			case "wait": { // the app also reads the real clock (its buttons ignore taps within a second)
				// "wait 1.5" gives 1500 ms on the looper; pass() takes only about 5 real ms per 50
				// ms step, so the sleep makes up the rest of the 1.5 s of real time.
				long ms = (long) (Double.parseDouble(arg) * 1000), end = System.currentTimeMillis() + ms;
				d.pass(ms);
				Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
				break;
			}
			case "gps": {
				String[] g = arg.split("\\s+");
				d.gps(Double.parseDouble(g[0]), Double.parseDouble(g[1]), Float.parseFloat(g[2]));
				break;
			}
			case "home": d.home(); break;
			case "reopen": d.reopen(); break;
			case "rotate": d.rotate(); break;
			case "push": {
				java.util.Map<String, String> data = new java.util.LinkedHashMap<>();
				// Splits only before whitespace followed by a key and '=', so values may contain
				// spaces: "push type=order text=Car is here" gives type "order" and text "Car is
				// here".
				for (String kv : arg.split("\\s+(?=[\\w.]+=)"))
					data.put(kv.split("=", 2)[0], kv.split("=", 2)[1]);
				d.push(data);
				break;
			}
			case "pushtoken": d.pushToken(arg); break;
			case "pushesdeleted": d.pushesDeleted(); break;
			case "notification": d.tapNotification(); break;
			case "shot": d.shot(new File("target/start/" + arg + ".png")); break;
			case "screen": System.out.println(d.screen()); break;
			// An unknown verb stops the whole run.
			default: throw new IllegalArgumentException("unknown step: " + s);
			}
		}
		// A final second for the last step's effects before the last screenshot.
		d.pass(1000);
		d.shot(new File("target/start/last.png"));
		System.out.println("=== screen (target/start/last.png)\n" + d.screen());
		for (android.app.Notification n : d.notifications())
			System.out.println("notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
		for (String r : DispatchServer.requests())
			System.out.println("dispatch replacement got: " + r);
	}
}
