/*
 * Wraps the fastdfs-client StorageClient. Each public method builds a fresh client, makes one call
 * and passes a null or nonzero result to check, which throws IpuException with the error code read
 * off that same client. Uploads return a map whose group and remoteFileName entries are the
 * address that every other method takes. Client settings load once, when the class initializes;
 * getDownloadUrl only reads them and contacts no server.
 */
package com.ai.ipu.dfs.fastdfs;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.dfs.FastDfsFactory;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.csource.common.NameValuePair;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.FileInfo;
import org.csource.fastdfs.StorageClient;

/**
 * Files addressed by their FastDFS group and remote name, through the tracker named in
 * fastdfs-client.properties. A call the server refuses throws IpuException with the client's code.
 */
public class IpuFastDfs {
	static {
		// A failure here aborts class initialization, so every later use of the class fails too
		// rather than running unconfigured.
		try {
			ClientGlobal.initByProperties("fastdfs-client.properties");
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Map<String, String> uploadFile(String localFilename, NameValuePair[] metaList) throws Exception {
		// The whole file is read into memory once and serves both the upload and the digest. The
		// remote name keeps the local extension: report.pdf gives pdf, and a name without a dot
		// gives none.
		byte[] fileBuff = Files.readAllBytes(Paths.get(localFilename));
		StorageClient client = new StorageClient();
		Map<String, String> results = toResults(client,
				client.upload_file(fileBuff, FastDfsFactory.takeContentType(localFilename), metaList));
		// Only the path upload adds this digest of the content; the byte upload returns group and
		// name alone.
		results.put("fastDfsMd5", MD5.hexDigest(fileBuff));
		return results;
	}

	public Map<String, String> uploadFile(byte[] fileBuff, String fileExtName, NameValuePair[] metaList)
			throws Exception {
		StorageClient client = new StorageClient();
		return toResults(client, client.upload_file(fileBuff, fileExtName, metaList));
	}

	public void deleteFile(String groupName, String remoteFilename) throws Exception {
		StorageClient client = new StorageClient();
		// delete_file returns 0 on success.
		check(client, client.delete_file(groupName, remoteFilename) == 0);
	}

	public String getDownloadUrl(String groupName, String remoteFilename) throws Exception {
		// Uses the first configured tracker's host and the tracker HTTP port, not the storage
		// server holding the file, and nothing checks that the file exists.
		InetSocketAddress tracker = ClientGlobal.g_tracker_group.tracker_servers[0];
		return "http://" + tracker.getHostString() + ":" + ClientGlobal.g_tracker_http_port + "/" + groupName + "/"
				+ remoteFilename;
	}

	public byte[] downloadFile(String groupName, String remoteFilename) throws Exception {
		StorageClient client = new StorageClient();
		byte[] fileBuff = client.download_file(groupName, remoteFilename);
		check(client, fileBuff != null);
		return fileBuff;
	}

	public FileInfo getFileInfo(String groupName, String remoteFilename) throws Exception {
		StorageClient client = new StorageClient();
		FileInfo fileInfo = client.query_file_info(groupName, remoteFilename);
		check(client, fileInfo != null);
		return fileInfo;
	}

	public void downloadFileByName(String groupName, String remoteFilename, String localFilename) throws Exception {
		StorageClient client = new StorageClient();
		check(client, client.download_file(groupName, remoteFilename, localFilename) == 0);
	}

	public boolean isExist(String groupName, String remoteFilename) throws Exception {
		// Unlike getFileInfo, a failed query gives false here rather than an IpuException.
		return new StorageClient().query_file_info(groupName, remoteFilename) != null;
	}

	/**
	 * upload_file gives the group at index 0 and the remote name at index 1, or null on failure.
	 * The check comes first so that a failure throws before the array is indexed.
	 */
	private static Map<String, String> toResults(StorageClient client, String[] uploaded) {
		check(client, uploaded != null);
		Map<String, String> results = new HashMap<>();
		results.put("group", uploaded[0]);
		results.put("remoteFileName", uploaded[1]);
		return results;
	}

	private static void check(StorageClient client, boolean done) {
		if (!done) {
			throw new IpuException("fastdfs调用失败, 错误码: " + client.getErrorCode());
		}
	}
}
