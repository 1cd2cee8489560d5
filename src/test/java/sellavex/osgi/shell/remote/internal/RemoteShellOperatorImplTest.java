package sellavex.osgi.shell.remote.internal;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RemoteShellOperatorImplTest {
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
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
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket c = server.accept()) {
				server.close();
				c.getOutputStream().write("welcome\r\n".getBytes());
				String line = new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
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
		new RemoteShellOperatorImpl().exec("localhost", port, "lb");
	}
}
