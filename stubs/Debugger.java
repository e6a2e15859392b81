// A plain stand-in for the IDE's debugger, which these machines lack; it is not the debugger.
// It connects to the shell, prints each line that the shell sends and sends each line read
// from standard input. Start: java stubs/Debugger.java [host] [port]
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Debugger {
	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "localhost";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8937;
		final Socket socket = new Socket(host, port);
		Thread printer = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					String line;
					while ((line = in.readLine()) != null)
						System.out.println(line);
				} catch (IOException e) {
				}
			}
		});
		printer.start();
		PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null)
			out.println(line);
		// The end of the input closes this side; the shell closes the other.
		socket.shutdownOutput();
		printer.join();
		socket.close();
	}
}
