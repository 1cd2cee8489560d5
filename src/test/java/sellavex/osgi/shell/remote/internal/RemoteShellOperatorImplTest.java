/*
 * Tests RemoteShellOperatorImpl against loopback servers that act like a shell: each one greets,
 * reads one command line and answers with it. System.out is swapped for a buffer around every test
 * so that printed replies can be checked. Commands the fake shells receive are collected in a
 * shared list.
 */
package sellavex.osgi.shell.remote.internal;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

import sellavex.osgi.shell.remote.IRemoteShellOp;

public class RemoteShellOperatorImplTest {
	/**
	 * Server threads append to this list while the tests read it, so it is synchronized.
	 */
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/**
	 * The real System.out, kept so that restore() can put it back after each test.
	 */
	private final PrintStream stdout = System.out;

	@Before
	public void capture(){
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void restore(){
		System.setOut(stdout);
	}

	/** A shell on a free loopback port: greets, reads one line, answers from it. */
	private int peer() throws IOException{
		// Port 0 gives a free port, and the server listens on loopback only.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket c = server.accept()) {
				// Closing the listener after the first accept means each peer serves one
				// connection, so each call to peer() backs one host entry.
				server.close();
				c.getOutputStream().write("welcome\r\n".getBytes());
				String line = new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
				// Recorded before the reply is written, so the entry is present once the client
				// has read the answer.
				received.add(line);
				c.getOutputStream().write(("done " + line + "\r\n").getBytes());
			} catch (IOException e) {
			}
		}).start();
		return server.getLocalPort();
	}

	@Test
	public void execWritesCommandAndPrintsAnswer() throws Exception{
		new RemoteShellOperatorImpl().exec("localhost", peer(), "lb");
		assertEquals(Collections.singletonList("lb"), received);
		assertTrue(printed.toString(), printed.toString().contains("welcome") && printed.toString().contains("done lb"));
	}

	@Test(expected = Exception.class)
	public void execThrowsWhenNothingListens() throws Exception{
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The port was released when the try-with-resources block ended, so the connection is
		// expected to fail.
		new RemoteShellOperatorImpl().exec("localhost", port, "lb");
	}

	@Test
	public void execRunsOnEveryListedHostAndSkipsBadPort() throws Exception{
		RemoteShellOperatorImpl op = new RemoteShellOperatorImpl();
		// No host has been set yet, and exec must return without throwing.
		op.exec("lb");
		// The middle entry has a non-numeric port. The test expects it to be skipped while both
		// valid peers still receive lb.
		op.setRemoteShellHost("localhost:" + peer() + " localhost:x localhost:" + peer());
		op.exec("lb");
		assertEquals(Arrays.asList("lb", "lb"), received);
	}

	@Test
	public void activatorSendsCacheCommandAndRegistersService() throws Exception{
		final String host = "localhost:" + peer();
		final List<Object> registered = new ArrayList<Object>();
		// The proxy returns the host for any call whose first argument is the property key.
		// registerService calls record their first argument, the service class.
		BundleContext context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BundleContext.class }, (proxy, method, args) -> {
			if (method.getName().equals("registerService")) {
				registered.add(args[0]);
			}
			return "sellavex.osgi.remoteshell.host".equals(args[0]) ? host : null;
		});
		new Activator().start(context);
		assertEquals(Collections.singletonList("cache-spring -clear andCache"), received);
		assertEquals(Collections.singletonList(IRemoteShellOp.class), registered);
	}
}
