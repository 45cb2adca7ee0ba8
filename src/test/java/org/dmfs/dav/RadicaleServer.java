package org.dmfs.dav;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * A Radicale (Debian package) on a free loopback port, with the config and users of src/test/resources/radicale and a temporary storage folder. Users:
 * alice/secret, bob/builder. Start one per test class and stop it in an @AfterClass.
 */
public final class RadicaleServer
{
	private final Path dir;
	private final Process process;
	private final String scheme;
	public final int port;


	public RadicaleServer() throws IOException, InterruptedException
	{
		this(false);
	}


	/**
	 * @param tls
	 *            serve https with the self-signed certificate radicale/cert.pem (for 127.0.0.1 and localhost).
	 */
	public RadicaleServer(boolean tls) throws IOException, InterruptedException
	{
		this(tls, 0);
	}


	/**
	 * @param port
	 *            the port to serve on, 0 for a free one.
	 */
	public RadicaleServer(boolean tls, int port) throws IOException, InterruptedException
	{
		dir = Files.createTempDirectory("radicale");
		scheme = tls ? "https" : "http";
		for (String name : new String[] { "config", "users", "cert.pem", "key.pem" })
		{
			copy(name);
		}
		try (ServerSocket socket = new ServerSocket(port))
		{
			this.port = socket.getLocalPort();
		}
		process = new ProcessBuilder("radicale", "--config", dir.resolve("config").toString(), "--server-hosts", "127.0.0.1:" + this.port,
			"--auth-htpasswd-filename", dir.resolve("users").toString(), "--storage-filesystem-folder", dir.resolve("storage").toString(), "--server-ssl",
			String.valueOf(tls), "--server-certificate", dir.resolve("cert.pem").toString(), "--server-key", dir.resolve("key.pem").toString())
			.redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start();
		for (int i = 0; i < 100; ++i)
		{
			try (Socket socket = new Socket("127.0.0.1", this.port))
			{
				return;
			}
			catch (IOException e)
			{
				if (!process.isAlive())
				{
					break;
				}
				Thread.sleep(50);
			}
		}
		String log = new String(Files.readAllBytes(dir.resolve("log")), "UTF-8");
		stop();
		throw new IOException("Radicale did not start: " + log);
	}


	private void copy(String name) throws IOException
	{
		try (InputStream in = RadicaleServer.class.getResourceAsStream("/radicale/" + name))
		{
			Files.copy(in, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		}
	}


	/**
	 * Adds a user, e.g. one named like a wizard's account name.
	 */
	public void user(String name, String password) throws IOException
	{
		Files.write(dir.resolve("users"), ("\n" + name + ":" + password + "\n").getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
	}


	/**
	 * The absolute URL of a path on this server.
	 */
	public String url(String path)
	{
		return scheme + "://127.0.0.1:" + port + path;
	}


	/**
	 * Creates a calendar collection in the storage, e.g. calendar("alice", "work", "Work", "#FF0000FF", "VEVENT").
	 */
	public File calendar(String user, String name, String displayName, String color, String component) throws IOException
	{
		File collection = dir.resolve("storage/collection-root/" + user + "/" + name).toFile();
		collection.mkdirs();
		write(new File(collection, ".Radicale.props"), "{\"tag\": \"VCALENDAR\", \"D:displayname\": \"" + displayName + "\", \"ICAL:calendar-color\": \"" + color
			+ "\", \"C:supported-calendar-component-set\": \"" + component + "\"}");
		return collection;
	}


	/**
	 * Creates an address book collection in the storage.
	 */
	public File addressBook(String user, String name, String displayName) throws IOException
	{
		File collection = dir.resolve("storage/collection-root/" + user + "/" + name).toFile();
		collection.mkdirs();
		write(new File(collection, ".Radicale.props"), "{\"tag\": \"VADDRESSBOOK\", \"D:displayname\": \"" + displayName + "\"}");
		return collection;
	}


	public static void write(File file, String content) throws IOException
	{
		try (OutputStream out = new FileOutputStream(file))
		{
			out.write(content.getBytes("UTF-8"));
		}
	}


	public void stop() throws IOException
	{
		process.destroy();
		try
		{
			process.waitFor();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		try (Stream<Path> files = Files.walk(dir))
		{
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}
}
