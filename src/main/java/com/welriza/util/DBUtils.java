/*
 * Copies a file from the app's assets to a local directory only when no file of that name exists
 * there yet, and deletes files or whole directory trees; both public copy methods share one copy
 * routine.
 */
package com.welriza.util;

import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 本地文件工具：把assets中的数据库和专题配置文件复制到本地目录，删除本地目录。
 */
public class DBUtils {

	/** 删除文件；目录连同其中的所有文件一起删除 */
	public static void DeleteFile(File file) {
		if (file.isDirectory()) {
			// Children go first because File.delete fails on a directory that is not empty.
			for (File child : file.listFiles()) {
				DeleteFile(child);
			}
		}
		file.delete();
	}

	/** 本地还没有数据库文件时，从assets复制到path目录下 */
	public static void CopyAndLoadDB(String path, String filename,
			Resources resources) throws IOException {
		copyAsset(path, filename, resources);
	}

	/** 本地还没有专题配置文件时，从assets复制到path目录下 */
	public static void CopyThematicFile(String path, String filename,
			Resources resources) throws IOException {
		copyAsset(path, filename, resources);
	}

	private static void copyAsset(String path, String filename,
			Resources resources) throws IOException {
		// path is joined to filename as is, so it must end with a separator.
		File file = new File(path + filename);
		// An existing local file is kept even if the asset differs from it.
		if (file.exists()) {
			return;
		}
		new File(path).mkdirs();
		InputStream in = resources.getAssets().open(filename);
		OutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		out.close();
		in.close();
	}
}
