/*
 * Robolectric tests that send cancel requests through OrderRequest to the stub dispatch server,
 * check how AnswerCode classifies codes, and store an account choice through DbAdapter. The send
 * helper turns the asynchronous callback into a return value by polling the main looper. Each test
 * therefore sees the reply where the app would receive it, and a missing or repeated delivery
 * fails the test.
 */
package dk.pelvovia.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import dk.pelvovia.payment.AccountInfo;
import dk.zalbenex.taxi.database.DbAdapter;
import launcher.Servers;
import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	private final Context _context = RuntimeEnvironment.getApplication();

	@Before
	public void servers() throws Exception {
		// Runs before each test; the reset makes requests() list only the calls of the current
		// test, as the exact list checked below requires.
		Servers.start();
		DispatchServer.reset();
	}

	/** Sends the request and waits on the main thread for its one answer: {reply, exception}. */
	private Object[] send(OrderRequest request, String url) throws InterruptedException {
		// Arrays, because the lambda can only capture effectively final variables and must still
		// write its results somewhere.
		final Object[][] answer = new Object[1][];
		final int[] calls = new int[1];
		request.send((reply, e) -> {
			calls[0]++;
			answer[0] = new Object[] { reply, e };
			// Fails the test if a reply is delivered anywhere but on the main looper.
			assertTrue(Looper.myLooper() == Looper.getMainLooper());
		}, url);
		// Polls up to 500 times at 20 ms each, about ten seconds, and idles the paused main looper
		// each round so a queued callback can run; the loop stops as soon as an answer is set.
		for (int i = 0; i < 500 && answer[0] == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A last wait and idle give a second callback the chance to run before calls is checked,
		// so a double delivery fails the test.
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, calls[0]);
		return answer[0];
	}

	private OrderRequest cancel(String bookref) {
		OrderRequest r = new OrderRequest(_context);
		r.setUserIdentification("40123456");
		r.setOrderIdentification(bookref);
		r.generateCancelOrderRequest();
		return r;
	}

	@Test
	public void noAddressAndTheUrlKeyBothMeanTheDispatchServer() throws Exception {
		// Both null and "url" must reach the stub dispatch server, which then records two cancel
		// requests.
		for (String url : new String[] { null, "url" }) {
			OrderReply reply = (OrderReply) send(cancel("B-unknown"), url)[0];
			assertNotNull(reply);
			// An unknown booking is an application error, not a transport failure.
			assertTrue(reply.getAnswerCode().isError());
			assertEquals(AnswerCode.Code.UnknownOrder.value, reply.getAnswerCode().getCode());
		}
		assertEquals(Arrays.asList("CancelOrderRequest", "CancelOrderRequest"), DispatchServer.requests());
	}

	@Test
	public void aFailedRequestHandsOnItsException() throws Exception {
		// The path is not served, so the callback gets a null reply together with the exception.
		Object[] answer = send(cancel("B1"), "http://localhost:18080/no-such-service");
		assertNull(answer[0]);
		assertNotNull(answer[1]);
	}

	@Test
	public void onlyCodeZeroIsSuccess() {
		// Only 0 counts as success; a real error code and -1 both count as errors.
		assertFalse(new AnswerCode(_context, 0).isError());
		assertTrue(new AnswerCode(_context, AnswerCode.Code.NoCapacity.value).isError());
		// No Answer element in the reply.
		assertTrue(new AnswerCode(_context, -1).isError());
	}

	@Test
	public void accountChoiceSurvivesTheDatabase() {
		DbAdapter db = new DbAdapter(_context);
		db.open();
		// A fresh database holds no account, so the equality below proves the write rather than a
		// leftover value.
		assertTrue(db.getConfigAccountInfo().isEmpty());
		db.setConfigAccountInfo(AccountInfo.accountId("1001"));
		AccountInfo stored = db.getConfigAccountInfo();
		db.close();
		assertEquals(AccountInfo.accountId("1001"), stored);
	}
}
