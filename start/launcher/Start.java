package launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.DispatchServer;

/**
 * Starts the app as Android would, from the manifest's launcher activity, against the dispatch
 * and geocoder replacements on this machine, then does what -Dsteps says, step by step
 * (separated by ';'):
 *   tap X | hold X | type X = text | back | menu | wait SECONDS | gps LAT LON ACCURACY | sim NUMBER | shot NAME | screen
 *   | home | reopen | push KEY=VALUE... | pushtoken TOKEN | pushesdeleted | notification
 * X is a view's id name or the text it shows. The screen is written to target/start/NAME.png
 * (last.png at the end) and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Servers.start();
		Device d = new Device();
		String steps = System.getProperty("steps", "");
		for (String s : steps.split(";")) {
			if (s.trim().startsWith("sim "))
				d.sim(s.trim().substring(4).trim());
		}
		d.launch();
		d.pass(1500);
		for (String s : steps.split(";")) {
			s = s.trim();
			if (s.isEmpty() || s.startsWith("sim "))
				continue;
			System.out.println("> " + s);
			String[] w = s.split("\\s+", 2);
			String arg = w.length > 1 ? w[1] : "";
			switch (w[0]) {
			case "tap": d.tap(arg); break;
			case "hold": d.longTap(arg); break;
			case "type": d.type(arg.split("=", 2)[0].trim(), arg.split("=", 2)[1].trim()); break;
			case "back": d.back(); break;
			case "menu": d.key(android.view.KeyEvent.KEYCODE_MENU); break;
			case "wait": d.pass((long) (Double.parseDouble(arg) * 1000)); break;
			case "gps": {
				String[] g = arg.split("\\s+");
				d.gps(Double.parseDouble(g[0]), Double.parseDouble(g[1]), Float.parseFloat(g[2]));
				break;
			}
			case "home": d.home(); break;
			case "reopen": d.reopen(); break;
			case "push": {
				java.util.Map<String, String> data = new java.util.LinkedHashMap<>();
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
			default: throw new IllegalArgumentException("unknown step: " + s);
			}
		}
		d.pass(1000);
		d.shot(new File("target/start/last.png"));
		System.out.println("=== screen (target/start/last.png)\n" + d.screen());
		for (android.app.Notification n : d.notifications())
			System.out.println("notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
		for (String r : DispatchServer.requests())
			System.out.println("dispatch replacement got: " + r);
	}
}
