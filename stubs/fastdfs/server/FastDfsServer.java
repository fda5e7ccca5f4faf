package fastdfs.server;

import static org.csource.fastdfs.ProtoCommon.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stand-in for a FastDFS tracker and storage server, which no registry serves. One loopback port
 * answers both: as tracker it names itself the storage server of group1; as storage it keeps the
 * files under a folder. It speaks the binary protocol of fastdfs-client-java 1.27 for the commands
 * that IpuFastDfs sends. Start: FastDfsServer PORT FOLDER.
 */
public class FastDfsServer implements Runnable {
	private static final String GROUP = "group1";
	private final ServerSocket serverSocket;
	private final File folder;

	public FastDfsServer(int port, File folder) throws IOException {
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		new FastDfsServer(Integer.parseInt(args[0]), new File(args[1])).run();
	}

	public void run() {
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				new Thread(() -> serve(socket)).start();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Each request: body length (8 bytes), command, status, body; the reply has the same header. */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				byte[] body = new byte[(int) in.readLong()];
				byte command = in.readByte();
				in.readByte();
				in.readFully(body);
				if (command == FDFS_PROTO_CMD_QUIT) {
					return;
				}
				byte status = 0;
				byte[] reply = new byte[0];
				try {
					reply = answer(command, body, s.getLocalAddress().getHostAddress());
				} catch (NoSuchFileException e) {
					status = ERR_NO_ENOENT;
				} catch (RuntimeException e) {
					status = ERR_NO_EINVAL;
				}
				s.getOutputStream().write(ByteBuffer.allocate(10 + reply.length).putLong(reply.length)
						.put(STORAGE_PROTO_CMD_RESP).put(status).put(reply).array());
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private byte[] answer(byte command, byte[] body, String host) throws IOException {
		switch (command) {
		case TRACKER_PROTO_CMD_SERVICE_QUERY_STORE_WITHOUT_GROUP_ONE: // group, ip, port, store path index 0
		case TRACKER_PROTO_CMD_SERVICE_QUERY_FETCH_ONE: // group, ip, port
		case TRACKER_PROTO_CMD_SERVICE_QUERY_UPDATE: // group, ip, port
			return ByteBuffer.allocate(command == TRACKER_PROTO_CMD_SERVICE_QUERY_STORE_WITHOUT_GROUP_ONE ? 40 : 39)
					.put(fixed(GROUP, 16)).put(fixed(host, 15)).putLong(serverSocket.getLocalPort()).array();
		case STORAGE_PROTO_CMD_UPLOAD_FILE: { // store path index, size, extension, bytes
			String extension = text(body, 9, 15);
			String name = "M00/00/00/" + UUID.randomUUID().toString().replace("-", "")
					+ (extension.isEmpty() ? "" : "." + extension);
			File file = new File(folder, name);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), Arrays.copyOfRange(body, 15, body.length));
			byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
			return ByteBuffer.allocate(16 + nameBytes.length).put(fixed(GROUP, 16)).put(nameBytes).array();
		}
		case STORAGE_PROTO_CMD_SET_METADATA: { // name length, metadata length, flag, group, name, metadata
			int nameEnd = 33 + (int) ByteBuffer.wrap(body).getLong(0);
			File file = stored(text(body, 33, nameEnd));
			Files.write(new File(file.getPath() + "-m").toPath(), Arrays.copyOfRange(body, nameEnd, body.length));
			return new byte[0];
		}
		case STORAGE_PROTO_CMD_DELETE_FILE: { // group, name
			File file = stored(text(body, 16, body.length));
			Files.delete(file.toPath());
			Files.deleteIfExists(new File(file.getPath() + "-m").toPath());
			return new byte[0];
		}
		case STORAGE_PROTO_CMD_DOWNLOAD_FILE: { // offset, length (0 for all), group, name
			int offset = (int) ByteBuffer.wrap(body).getLong(0);
			long length = ByteBuffer.wrap(body).getLong(8);
			byte[] bytes = Files.readAllBytes(stored(text(body, 32, body.length)).toPath());
			return Arrays.copyOfRange(bytes, offset, length == 0 ? bytes.length : (int) (offset + length));
		}
		case STORAGE_PROTO_CMD_QUERY_FILE_INFO: { // size, create time, CRC32, source address
			File file = stored(text(body, 16, body.length));
			CRC32 crc32 = new CRC32();
			crc32.update(Files.readAllBytes(file.toPath()));
			return ByteBuffer.allocate(40).putLong(file.length()).putLong(file.lastModified() / 1000)
					.putLong(crc32.getValue()).put(fixed(host, 16)).array();
		}
		default:
			throw new IllegalArgumentException("command " + command);
		}
	}

	private File stored(String name) throws NoSuchFileException {
		File file = new File(folder, name);
		if (!file.isFile()) {
			throw new NoSuchFileException(name);
		}
		return file;
	}

	private static byte[] fixed(String text, int length) {
		return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), length);
	}

	private static String text(byte[] body, int from, int to) {
		return new String(body, from, to - from, StandardCharsets.UTF_8).trim();
	}
}
