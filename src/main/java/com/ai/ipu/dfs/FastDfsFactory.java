package com.ai.ipu.dfs;

import java.io.File;

public class FastDfsFactory {
	/** The file name's extension without the dot, which FastDFS keeps on the remote name. */
	public static String takeContentType(String filename) {
		String name = new File(filename).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
