/*
 * Stores and loads a single String per file through Java serialization, either in app-private
 * storage via a Context or in a folder on external storage. The Context and SD-card methods open
 * the file and pass the stream to the stream-based pair, which does the object I/O. Every failure
 * is printed and swallowed: writes just stop, and reads return an empty string, so a missing file,
 * a rejected class and a stored empty string all look the same to callers.
 */
package com.example.hotline81_pwc.model.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class CacheWorker {

	/**
	 * 將字串物件以檔案區域存取
	 * 
	 * @param FILENAME
	 *            ：檔名
	 * @param content
	 *            ：欲寫入之字串物件
	 * @param fos
	 *            ：FileOutputStream
	 */
	public static void writeCache(String FILENAME, String content,
			FileOutputStream fos) {
		try {
			ObjectOutputStream oos = null;
			// Closing the ObjectOutputStream also closes fos, so the caller must not reuse that
			// stream afterward; FILENAME is not used in this overload.
			oos = new ObjectOutputStream(fos);
			oos.writeObject(content);
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 將字串物件以檔案區域存取(手機本體)
	 * 
	 * @param FILENAME
	 *            ：檔名
	 * @param content
	 *            ：欲寫入之字串物件
	 * @param context
	 *            ：Activity Context
	 */
	public static void writeCache(String FILENAME, String content,
			Context context) {
		try {
			// MODE_PRIVATE replaces any existing file instead of appending to it.
			FileOutputStream fos = context.openFileOutput(FILENAME,
					Context.MODE_PRIVATE);
			writeCache(FILENAME, content, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 讀取檔案區域資料
	 * 
	 * @param FILENAME
	 *            ：檔名
	 * @param fis
	 *            ：FileInputStream
	 * @return 回傳字串物件
	 */
	public static String readCache(String FILENAME, FileInputStream fis) {
		String content = "";
		try {
			ObjectInputStream ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// Only java.lang.String may be deserialized; any other class in the file
					// raises InvalidClassException, caught below as an IOException, so the method
					// returns an empty string.
					if (!String.class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"Unexpected class in cache file");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces)
						throws IOException, ClassNotFoundException {
					throw new InvalidClassException("Unexpected proxy class in cache file");
				}
			};
			Object myObject = null;
			myObject = ois.readObject();
			ois.close();
			// A serialized null yields null here, and content stays empty.
			if (myObject != null) {
				content = myObject.toString();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * 讀取檔案區域資料(手機本體)
	 * 
	 * @param FILENAME
	 *            ：檔名
	 * @param context
	 *            ：Activity Context
	 * @return 回傳字串物件
	 */
	public static String readCache(String FILENAME, Context context) {
		FileInputStream fis = null;
		String content = "";
		try {
			// A missing file throws FileNotFoundException here and yields an empty string.
			fis = context.openFileInput(FILENAME);
			content = readCache(FILENAME, fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * 讀取檔案區域資料(SD Card)
	 * 
	 * @param filename
	 *            ：檔名
	 * @return 回傳字串物件
	 */
	public static String readSDCache(String filename) {
		// getTempDir ends with a slash, so a name like cases.dat becomes .hotline81/cases.dat
		// under the storage root.
		File _file = new File(getTempDir() + filename);
		if (!_file.exists())
			return "";
		else {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(_file);
				return readCache(filename, fis);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return "";
		}
	}

	/**
	 * 將字串物件以檔案區域存取(SD Card)
	 * 
	 * @param filename
	 *            ：檔名
	 * @param content
	 *            ：欲寫入之字串物件
	 */
	public static void writeSDCache(String filename, String content) {
		File _file = new File(getTempDir() + filename);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(_file);
			writeCache(filename, content, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取得暫時儲存資料夾路徑
	 * 
	 * @return 回傳資料夾路徑
	 */
	public static String getTempDir() {
		File sdCardDir = null;
		// Fallback when external storage is not mounted; this folder is returned without being
		// created.
		String path = "/sdcard/.hotline81/";
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在

		if (sdCardExist) {
			// 取得儲存卡的路徑
			sdCardDir = Environment.getExternalStorageDirectory();
			// 建立資料夾路徑
			File dir = new File(sdCardDir, ".hotline81");
			if (!dir.exists()) // 若資料夾不存在，則建立資料夾
				dir.mkdir();
			path = dir.getPath() + "/";
		}
		return path;
	}
}
