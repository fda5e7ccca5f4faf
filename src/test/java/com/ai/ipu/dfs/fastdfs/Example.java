/*
 * Runs each IpuCacheFastDfs operation once against the file named by the first argument and prints
 * each result. It addresses that file by its absolute path instead of by the remote name, and
 * needs the tracker that fastdfs-client.properties names.
 */
package com.ai.ipu.dfs.fastdfs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/** The README's example: each job of IpuCacheFastDfs on one local file, whose path it takes. */
public class Example {
	public static void main(String[] args) throws Exception {
		String path = new File(args[0]).getAbsolutePath();
		IpuCacheFastDfs dfs = new IpuCacheFastDfs();
		Map<String, String> results = dfs.uploadFile(path, null);
		String group = results.get("group");
		System.out.println("uploadFile: " + results);
		System.out.println("getDownloadUrl: " + dfs.getDownloadUrl(group, path));
		System.out.println("getFileInfo: " + dfs.getFileInfo(group, path));
		System.out.println("isExist: " + dfs.isExist(group, path));
		System.out.println("downloadFile: " + dfs.downloadFile(group, path).length + " bytes");
		// The local file is removed so the next call has to restore it from FastDFS.
		Files.delete(Paths.get(path));
		dfs.downloadFileByName(group, path, path);
		System.out.println("downloadFileByName: " + new File(path).length() + " bytes back");
		byte[] fileBuff = Files.readAllBytes(Paths.get(path));
		// This second upload is keyed by the path plus .copy, which is the key deleteFile then
		// removes.
		System.out.println("uploadFile of bytes: " + dfs.uploadFile(fileBuff, path + ".copy", null));
		dfs.deleteFile(group, path + ".copy");
		System.out.println("deleteFile: " + path + ".copy");
	}
}
