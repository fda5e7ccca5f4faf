package com.ai.ipu.basic.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the maker's file helper, which no registry serves.
 */
public class FileUtil {
	public static void writeFile(String content, String filename) throws IOException {
		Files.write(Paths.get(filename), content.getBytes(StandardCharsets.UTF_8));
	}

	public static String readFile(String filename) throws IOException {
		return new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
	}

	public static boolean checkFile(String filename) {
		return new File(filename).exists();
	}

	public static void deleteFile(String filename) throws IOException {
		Files.delete(Paths.get(filename));
	}
}
