/*
 * Keeps a cache index over the FastDFS operations of IpuFastDfs, so callers address files by their
 * local upload path and group instead of the remote name FastDFS assigns. Each upload stores the
 * returned remote name under ipu:fastdfs:<group>:<MD5 of the path key>. It also stores the content
 * MD5 under that key plus :md5, and in a sidecar file named by the hash beside the uploaded file.
 * Every other method rebuilds the same key, reads the remote name from the cache and delegates to
 * the superclass. A path must therefore be uploaded through this class before it can be deleted,
 * fetched or checked.
 */
package com.ai.ipu.dfs.fastdfs;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.util.IpuCacheUtil;
import com.ai.ipu.dfs.FastDfsFactory;

import java.io.File;
import java.util.Map;

import org.csource.common.NameValuePair;
import org.csource.fastdfs.FileInfo;
import org.jsoup.helper.StringUtil;

public class IpuCacheFastDfs extends IpuFastDfs {
	/**
	 * Uploads the local file at uploadFilename, then records its remote name and, when FastDFS
	 * reported one, its MD5. Sidecar write failures are ignored: for a name without
	 * File.separator, lastIndexOf gives -1 and substring throws, which loses only the sidecar, not
	 * the cache entries.
	 */
	public Map<String, String> uploadFile(String uploadFilename, NameValuePair[] metaList) throws Exception {

		// 将斜杠以及反斜杠替换为空
		String fileKey = uploadFilename.trim().replaceAll("/", "");
		// fileKey ends up as uploadFilename with backslashes removed, because this assignment
		// starts again from uploadFilename. For /data/up/a.txt the key is the path unchanged.
		// Every method derives it the same way, which keeps their cache keys matching.
		fileKey = uploadFilename.replaceAll("\\\\", "");

		Map<String, String> results = super.uploadFile(uploadFilename, metaList);

		String remoteFileName = results.get("remoteFileName");
		String groupName = results.get("group");

		String cacheFileKey = "ipu:fastdfs:" + groupName + ":" + MD5.hexDigest(fileKey);
		ICache cache = null;
		try {
			cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
			cache.put(cacheFileKey, remoteFileName);
			if (results.containsKey("fastDfsMd5")) {
				cache.put(cacheFileKey + ":md5", results.get("fastDfsMd5"));
				try {
					String uploadFolder = uploadFilename.substring(0,
							uploadFilename.lastIndexOf(File.separator));
					// For /data/up/a.txt the folder is /data/up and the sidecar is /data/up/<hex
					// digest of the key>, which downloadFileByName later compares against the
					// cached MD5.
					FileUtil.writeFile(results.get("fastDfsMd5"),
							uploadFolder + File.separator + MD5.hexDigest(fileKey));
				} catch (Exception e) {
				}
			}
		} finally {
			if (cache != null)
				cache.close();
		}

		return results;

	}

	/**
	 * Uploads the buffer with a content type taken from the file name. If that throws for any
	 * reason, it retries with the superclass path upload of uploadFilename. It then records the
	 * same cache entries and sidecar as the path upload.
	 */
	public Map<String, String> uploadFile(byte[] fileBuff, String uploadFilename, NameValuePair[] metaList)
			throws Exception {

		Map<String, String> results = null;

		try {
			results = super.uploadFile(fileBuff, FastDfsFactory.takeContentType(uploadFilename), metaList);
		} catch (Exception e) {
			results = super.uploadFile(uploadFilename, metaList);
		}

		// When FastDFS reported no MD5, the digest of fileBuff is stored instead, so the :md5
		// entry below is always written.
		if (!results.containsKey("fastDfsMd5")) {
			results.put("fastDfsMd5", MD5.hexDigest(fileBuff));
		}

		String remoteFileName = results.get("remoteFileName");
		String groupName = results.get("group");

		String fileKey = uploadFilename.trim().replaceAll("/", "");
		fileKey = uploadFilename.replaceAll("\\\\", "");
		// Gives the same result as the line before, so the key still matches the one the other
		// methods build.
		fileKey = uploadFilename.replace("\\", "");

		String cacheFileKey = "ipu:fastdfs:" + groupName + ":" + MD5.hexDigest(fileKey);
		ICache cache = null;
		try {
			cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
			cache.put(cacheFileKey, remoteFileName);
			if (results.containsKey("fastDfsMd5")) {
				cache.put(cacheFileKey + ":md5", results.get("fastDfsMd5"));
				try {
					String uploadFolder = uploadFilename.substring(0,
							uploadFilename.lastIndexOf(File.separator));
					FileUtil.writeFile(results.get("fastDfsMd5"),
							uploadFolder + File.separator + MD5.hexDigest(fileKey));
				} catch (Exception e) {
				}
			}
		} finally {
			if (cache != null)
				cache.close();
		}

		return results;

	}

	/**
	 * Deletes the remote file first. Only after that succeeds are both cache entries, the local
	 * file and the sidecar removed, so a failed remote delete leaves the mapping in place for a
	 * retry.
	 */
	public void deleteFile(String groupName, String uploadFilename) throws Exception {

		String fileKey = uploadFilename.trim().replaceAll("/", "");
		fileKey = uploadFilename.replaceAll("\\\\", "");

		String cacheFileKey = "ipu:fastdfs:" + groupName + ":" + MD5.hexDigest(fileKey);
		String remoteFilename = null;
		ICache cache = null;
		try {
			cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
			remoteFilename = (String) cache.get(cacheFileKey);

			// A missing mapping throws before anything is deleted.
			if (StringUtil.isBlank(remoteFilename)) {
				throw new IpuException("无法从缓存中获取上传文件的fastdfs的句柄");
			}

			super.deleteFile(groupName, remoteFilename);

			cache.remove(cacheFileKey);

			cache.remove(cacheFileKey + ":md5");

			// Local clean-up is best effort: its failures are swallowed, so the method still
			// completes once the remote file and cache entries are gone.
			try {
				if (FileUtil.checkFile(uploadFilename)) {
					FileUtil.deleteFile(uploadFilename);
				}
			} catch (Exception e) {

			}

			try {
				String uploadFolder = uploadFilename.substring(0, uploadFilename.lastIndexOf(File.separator));
				if (FileUtil.checkFile(uploadFolder + File.separator + MD5.hexDigest(fileKey))) {
					FileUtil.deleteFile(uploadFolder + File.separator + MD5.hexDigest(fileKey));
				}
			} catch (Exception e) {

			}
		} finally {
			if (cache != null)
				cache.close();
		}
	}

	/**
	 * Here, as in downloadFile, getFileInfo and isExist, the cache is closed before the remote
	 * call rather than held open during FastDFS traffic.
	 */
	public String getDownloadUrl(String groupName, String uploadFilename) throws Exception {

		String fileKey = uploadFilename.trim().replaceAll("/", "");
		fileKey = uploadFilename.replaceAll("\\\\", "");

		String cacheFileKey = "ipu:fastdfs:" + groupName + ":" + MD5.hexDigest(fileKey);
		String remoteFilename = null;
		{
			ICache cache = null;
			try {
				cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
				remoteFilename = (String) cache.get(cacheFileKey);
			} finally {
				if (cache != null)
					cache.close();
			}
		}

		// A path never uploaded through this class, or already deleted through it, has no mapping
		// and throws IpuException.
		if (StringUtil.isBlank(remoteFilename)) {
			throw new IpuException("无法从缓存中获取上传文件的fastdfs的句柄");
		}

		return super.getDownloadUrl(groupName, remoteFilename);

	}

	public byte[] downloadFile(String groupName, String uploadFilename) throws Exception {

		String fileKey = uploadFilename.trim().replaceAll("/", "");
		fileKey = uploadFilename.replaceAll("\\\\", "");

		String cacheFileKey = "ipu:fastdfs:" + groupName + ":" + MD5.hexDigest(fileKey);
		String remoteFilename = null;
		{
			ICache cache = null;
			try {
				cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
				remoteFilename = (String) cache.get(cacheFileKey);
			} finally {
				if (cache != null)
					cache.close();
			}
		}

		if (StringUtil.isBlank(remoteFilename)) {
			throw new IpuException("无法从缓存中获取上传文件的fastdfs的句柄");
		}

		return super.downloadFile(groupName, remoteFilename);
	}

	public FileInfo getFileInfo(String groupName, String uploadFilename) throws Exception {

		String fileKey = uploadFilename.trim().replaceAll("/", "");
		fileKey = uploadFilename.replaceAll("\\\\", "");

		String cacheFileKey = "ipu:fastdfs:" + groupName + ":" + MD5.hexDigest(fileKey);
		String remoteFilename = null;
		{
			ICache cache = null;
			try {
				cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
				remoteFilename = (String) cache.get(cacheFileKey);
			} finally {
				if (cache != null)
					cache.close();
			}
		}

		if (StringUtil.isBlank(remoteFilename)) {
			throw new IpuException("无法从缓存中获取上传文件的fastdfs的句柄");
		}

		return super.getFileInfo(groupName, remoteFilename);

	}

	/**
	 * Downloads to localFilename unless a matching local copy is already present. Unlike the
	 * lookups above, the cache stays open across the whole download.
	 */
	public void downloadFileByName(String groupName, String uploadFilename, String localFilename) throws Exception {

		String fileKey = uploadFilename.trim().replaceAll("/", "");
		fileKey = uploadFilename.replaceAll("\\\\", "");

		String cacheFileKey = "ipu:fastdfs:" + groupName + ":" + MD5.hexDigest(fileKey);
		String remoteFilename = null;

		ICache cache = null;
		try {
			cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
			remoteFilename = (String) cache.get(cacheFileKey);

			String md5 = (String) cache.get(cacheFileKey + ":md5");

			// localFilename must contain File.separator. Otherwise substring gets -1 and throws
			// before any download.
			String localFolder = localFilename.substring(0, localFilename.lastIndexOf(File.separator));

			// 本地文件存在且记录的md5与缓存一致时无需重新下载
			try {
				// All three must hold: a cached MD5, the local file, and a sidecar in the local
				// folder whose content equals that MD5. This runs before the remote-name check, so
				// a local hit returns even when the cache lacks the remote name.
				if (!StringUtil.isBlank(md5) && FileUtil.checkFile(localFilename)
						&& FileUtil.checkFile(localFolder + File.separator + MD5.hexDigest(fileKey))) {
					if (md5.equals(FileUtil
							.readFile(localFolder + File.separator + MD5.hexDigest(fileKey)))) {
						return;
					}
				}
			} catch (Exception e) {

			}

			if (StringUtil.isBlank(remoteFilename)) {
				throw new IpuException("无法从缓存中获取上传文件的fastdfs的句柄");
			}
			super.downloadFileByName(groupName, remoteFilename, localFilename);

			try {
				// Records the cached MD5 beside the download so the next call can skip it. Any
				// failure here is swallowed, since the file itself has already been downloaded.
				FileUtil.writeFile(md5, localFolder + File.separator + MD5.hexDigest(fileKey));
			} catch (Exception e) {

			}
		} finally {
			if (cache != null)
				cache.close();
		}

	}

	public boolean isExist(String groupName, String uploadFilename) throws Exception {

		String fileKey = uploadFilename.trim().replaceAll("/", "");
		fileKey = uploadFilename.replaceAll("\\\\", "");

		String cacheFileKey = "ipu:fastdfs:" + groupName + ":" + MD5.hexDigest(fileKey);
		String remoteFilename = null;
		{
			ICache cache = null;
			try {
				cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
				remoteFilename = (String) cache.get(cacheFileKey);
			} finally {
				if (cache != null)
					cache.close();
			}
		}

		// isExist throws rather than returning false when the cache has no mapping; false comes
		// only from the superclass check.
		if (StringUtil.isBlank(remoteFilename)) {
			throw new IpuException("无法从缓存中获取上传文件的fastdfs的句柄");
		}

		return super.isExist(groupName, remoteFilename);

	}
}
