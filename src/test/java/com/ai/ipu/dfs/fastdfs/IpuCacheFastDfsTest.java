package com.ai.ipu.dfs.fastdfs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.util.IpuCacheUtil;

import fastdfs.server.FastDfsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IpuCacheFastDfsTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private final IpuCacheFastDfs dfs = new IpuCacheFastDfs();
	/**
	 * JUnit builds a new instance for each test, so these fields hold only what that test's upload
	 * set.
	 */
	private Path file;
	private String path;
	private String group;
	private String remote;

	@BeforeClass
	public static void startServer() throws Exception {
		// The listener runs as a daemon so it does not keep the JVM alive after the tests. The
		// folder under the class rule holds the stored files for the whole class.
		Thread server = new Thread(new FastDfsServer(22122, folder.newFolder()));
		server.setDaemon(true);
		server.start();
	}

	/** Writes a new local file and uploads it by its path. */
	private void upload(String content) throws Exception {
		file = folder.newFile().toPath();
		Files.write(file, content.getBytes(UTF_8));
		path = file.toString();
		Map<String, String> results = dfs.uploadFile(path, null);
		group = results.get("group");
		remote = results.get("remoteFileName");
	}

	private Path checksumFile() throws Exception {
		// The checksum file sits beside the local file and is named by the MD5 of the path string,
		// not of the content.
		return file.resolveSibling(MD5.hexDigest(path));
	}

	private static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), UTF_8);
	}

	@Test
	public void uploadsByPath() throws Exception {
		upload("by path");
		// TemporaryFolder.newFile gives names ending in .tmp, so this shows that the upload kept
		// the local extension.
		assertTrue(remote.endsWith(".tmp"));
		assertEquals(remote, CacheFactory.getCache(IpuCacheUtil.getCacheName())
				.get("ipu:fastdfs:" + group + ":" + MD5.hexDigest(path)));
		assertEquals(MD5.hexDigest("by path"), read(checksumFile()));
	}

	@Test
	public void uploadsBytes() throws Exception {
		String path = folder.getRoot() + "/bytes.txt";
		// Here the second argument is the local path used as the key, where IpuFastDfs takes an
		// extension; the download by that path finds the bytes.
		Map<String, String> results = dfs.uploadFile("bytes".getBytes(UTF_8), path, null);
		assertEquals("bytes", new String(dfs.downloadFile(results.get("group"), path), UTF_8));
	}

	@Test
	public void deletesRemoteAndLocalFiles() throws Exception {
		upload("gone");
		dfs.deleteFile(group, path);
		// IpuFastDfs queries by remote name, so this proves that the remote copy is gone and not
		// just the cache entry.
		assertFalse(new IpuFastDfs().isExist(group, remote));
		assertThrows(IpuException.class, () -> new IpuFastDfs().downloadFile(group, remote));
		assertFalse(Files.exists(file));
		assertFalse(Files.exists(checksumFile()));
	}

	@Test
	public void givesDownloadUrl() throws Exception {
		upload("url");
		assertEquals("http://127.0.0.1:8080/" + group + "/" + remote, dfs.getDownloadUrl(group, path));
	}

	@Test
	public void downloadsBytes() throws Exception {
		upload("bytes back");
		assertEquals("bytes back", new String(dfs.downloadFile(group, path), UTF_8));
	}

	@Test
	public void givesFileInfo() throws Exception {
		upload("12345");
		assertEquals(5, dfs.getFileInfo(group, path).getFileSize());
	}

	@Test
	public void downloadsBackToLocalPath() throws Exception {
		upload("restored");
		Files.delete(file);
		dfs.downloadFileByName(group, path, path);
		assertEquals("restored", read(file));
		Path copy = folder.newFolder().toPath().resolve("copy");
		// The target already exists with other content and has no checksum file, so this checks
		// that the download overwrites it.
		Files.write(copy, "old".getBytes(UTF_8));
		dfs.downloadFileByName(group, path, copy.toString());
		assertEquals("restored", read(copy));
	}

	@Test
	public void tellsExistence() throws Exception {
		upload("here");
		assertTrue(dfs.isExist(group, path));
	}

	@Test
	public void byteUploadFallsBackToPathUpload() throws Exception {
		upload("fallback");
		// With null bytes the path upload runs instead and yields a new remote name.
		assertNotEquals(remote, dfs.uploadFile(null, path, null).get("remoteFileName"));
		assertEquals("fallback", new String(dfs.downloadFile(group, path), UTF_8));
	}

	@Test
	public void downloadByNameSkipsWhileChecksumMatches() throws Exception {
		upload("remote");
		// Only the local bytes change, and the checksum file still holds the digest of remote, so
		// the download is skipped and local stays.
		Files.write(file, "local".getBytes(UTF_8));
		dfs.downloadFileByName(group, path, path);
		assertEquals("local", read(file));
		// A checksum that no longer matches makes the same call fetch the remote bytes over the
		// local file.
		Files.write(checksumFile(), "stale".getBytes(UTF_8));
		dfs.downloadFileByName(group, path, path);
		assertEquals("remote", read(file));
	}

	@Test
	public void pathNeverUploadedThrows() {
		String path = folder.getRoot() + "/never.txt";
		// With no cache entry for the path, every operation throws, isExist included, instead of
		// answering false.
		assertThrows(IpuException.class, () -> dfs.getDownloadUrl("group1", path));
		assertThrows(IpuException.class, () -> dfs.downloadFile("group1", path));
		assertThrows(IpuException.class, () -> dfs.getFileInfo("group1", path));
		assertThrows(IpuException.class, () -> dfs.isExist("group1", path));
		assertThrows(IpuException.class, () -> dfs.deleteFile("group1", path));
		assertThrows(IpuException.class, () -> dfs.downloadFileByName("group1", path, path));
	}
}
