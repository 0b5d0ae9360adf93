package com.lorbelix.newdjgtx;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import stubs.server.StubServer;

/**
 * Starts the stub server once per JVM on a free port, over a temporary copy of stubs/server/data,
 * and points the app's server setting (system property gtv.server) at it.
 */
public final class TestServer {

	private TestServer() {
	}

	public static synchronized String start() {
		String base = System.getProperty("gtv.server");
		if (base != null && System.getProperty("gtv.data") != null) {
			return base;
		}
		try {
			Path data = Files.createTempDirectory("stub-data");
			Path from = new File("stubs/server/data").getAbsoluteFile().toPath();
			try (Stream<Path> files = Files.walk(from)) {
				for (Path f : (Iterable<Path>) files::iterator) {
					Path to = data.resolve(from.relativize(f).toString());
					if (Files.isDirectory(f)) {
						Files.createDirectories(to);
					} else {
						Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			StubServer server = StubServer.start(0, data.toFile());
			base = "http://127.0.0.1:" + server.getPort();
			System.setProperty("gtv.data", data.toString());
			System.setProperty("gtv.server", base);
			return base;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static File dataDir() {
		start();
		return new File(System.getProperty("gtv.data"));
	}

	private static final Map<File, byte[]> saved = new HashMap<File, byte[]>();

	/** Puts a data file ({base} = the server) in the stub server's data folder until restore(). */
	public static void serve(String name, String json) throws IOException {
		File f = new File(dataDir(), name);
		if (!saved.containsKey(f)) {
			saved.put(f, f.exists() ? Files.readAllBytes(f.toPath()) : null);
		}
		Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] bytes(String name) throws IOException {
		return Files.readAllBytes(new File(dataDir(), name).toPath());
	}

	public static String read(String name) throws IOException {
		return new String(bytes(name), StandardCharsets.UTF_8);
	}

	/** Puts the data files that serve() changed back as they were. */
	public static void restore() throws IOException {
		for (Map.Entry<File, byte[]> e : saved.entrySet()) {
			if (e.getValue() == null) {
				e.getKey().delete();
			} else {
				Files.write(e.getKey().toPath(), e.getValue());
			}
		}
		saved.clear();
	}
}
