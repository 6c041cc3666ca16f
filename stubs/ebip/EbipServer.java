// Replaces the EBIP server for tries and tests: it hands PeriHsm the random number of a
// terminal or a branch from a table file, one `ZID RN` pair a line (the ZID padded with f
// as PeriHsm sends it), and answers eeeeeeeeeeeeeeee for a ZID that the table lacks.
// Run: java stubs/ebip/EbipServer.java PORT TABLE   (listens on 127.0.0.1:PORT)
package ebip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class EbipServer implements Runnable {
	private final Map<String, String> table = new HashMap<String, String>();
	private final ServerSocket server;

	public EbipServer(int port, String tableFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(tableFile))) {
			String[] pair = line.trim().split("\\s+");
			if (pair.length == 2) table.put(pair[0], pair[1]);
		}
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	// serves one connection after another: one ZID line in, its random number out
	public void run() {
		while (!server.isClosed()) {
			try (Socket client = server.accept()) {
				String zid = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
				String rn = zid == null ? null : table.get(zid.trim());
				new PrintWriter(client.getOutputStream(), true).println(rn == null ? "eeeeeeeeeeeeeeee" : rn);
			} catch (IOException e) {
				// closed, or the client went away
			}
		}
	}

	public static void main(String[] args) throws IOException {
		new EbipServer(Integer.parseInt(args[0]), args[1]).run();
	}
}
