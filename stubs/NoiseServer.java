/*
 * Stand-in for the Nasty Noises server, which can't be had here. A JDK-only HTTP server on port
 * 80 that answers what InternetAllNN and InternetInfoNN ask, from the noises listed in
 * stubs/noises/noises.txt and the files beside it; votes and installs are counted while it runs.
 * stubs/hosts points the server names in the app's code at this machine.
 * Run alone, as root for port 80: java stubs/NoiseServer.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class NoiseServer {

	private final File folder;
	private final HttpServer server;
	/** nid: id, name, author, created at, touch method, sound, background, item, preview, description */
	private final Map<String, String[]> noises = new LinkedHashMap<>();
	/** nid: device id: 1 like, -1 dislike */
	private final Map<String, Map<String, Integer>> votes = new HashMap<>();
	private final Map<String, Integer> installs = new HashMap<>();

	public NoiseServer(File folder, int port) throws IOException {
		this.folder = folder;
		for (String line : Files.readAllLines(new File(folder, "noises.txt").toPath())) {
			if (!line.isBlank() && !line.startsWith("#")) {
				String[] noise = line.split("\\|", -1);
				noises.put(noise[0], noise);
			}
		}
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new NoiseServer(new File("stubs/noises"), 80);
		System.out.println("NoiseServer answers on port 80");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestMethod().equals("POST")
				? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				: exchange.getRequestURI().getRawQuery();
		Map<String, String> params = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String nid = params.get("nid");
		String[] noise = noises.get(nid);
		String did = params.getOrDefault("did", "");
		String path = exchange.getRequestURI().getPath();
		StringBuilder json = new StringBuilder("{\"success\":");
		switch (path) {
		case "/get_all_noises.3.8.php":
			json.append("1,\"noises\":[");
			for (String[] n : noises.values()) {
				json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
					.append("{\"nid\":").append(n[0]).append(",\"name\":").append(quote(n[1])).append('}');
			}
			json.append("]}");
			break;
		case "/get_noise_details.3.8.php":
			if (noise == null) {
				json.append("0}");
				break;
			}
			String files = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
			long size = 0;
			for (int i = 5; i <= 7; i++) {
				size += noise[i].isEmpty() ? 0 : new File(folder, noise[i]).length();
			}
			json.append("1,\"noises\":[{\"nid\":").append(nid)
				.append(",\"name\":").append(quote(noise[1]))
				.append(",\"autor\":").append(quote(noise[2]))
				.append(",\"size\":").append(quote((size + 1023) / 1024 + " KB"))
				.append(",\"installs\":").append(installs.getOrDefault(nid, 0))
				.append(",\"created_at\":").append(quote(noise[3]))
				.append(",\"description\":").append(quote(noise[9]))
				.append(",\"touchmethod\":").append(noise[4])
				.append(",\"sound\":").append(quote(files + noise[5]))
				.append(",\"background\":").append(quote(files + noise[6]))
				.append(",\"item\":").append(quote(noise[7].isEmpty() ? "" : files + noise[7]))
				.append(",\"preview\":").append(quote(files + noise[8])).append("}]}");
			break;
		case "/get_noise_vote_stats.php":
		case "/set_vote.php":
			if (noise == null) {
				json.append("0}");
				break;
			}
			Map<String, Integer> noiseVotes = votes.computeIfAbsent(nid, n -> new HashMap<>());
			if (path.equals("/set_vote.php")) {
				noiseVotes.put(did, Integer.parseInt(params.get("vote")) < 0 ? -1 : 1);
				json.append("1}");
				break;
			}
			int likes = 0, dislikes = 0;
			for (int vote : noiseVotes.values()) {
				if (vote > 0) likes++; else dislikes++;
			}
			json.append("1,\"likes\":").append(likes).append(",\"dislikes\":").append(dislikes)
				.append(",\"uservote\":").append(noiseVotes.getOrDefault(did, 0)).append('}');
			break;
		case "/increment_noise_installs_counter.php":
			if (noise != null) {
				installs.merge(nid, 1, Integer::sum);
			}
			json.append(noise == null ? "0}" : "1}");
			break;
		default:
			File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
			if (path.endsWith("/") || !file.isFile() || file.getName().equals("noises.txt")) {
				send(exchange, 404, new byte[0]);
			} else {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			}
			return;
		}
		send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
