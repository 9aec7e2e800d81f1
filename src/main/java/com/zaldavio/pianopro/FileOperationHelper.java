/*
 * Reads and writes the files the app keeps in a folder on external storage, and loads song text
 * from there or from bundled assets. Every storage method first calls checkExternalDir, which
 * yields the folder path or null when storage can't be written, and gives up on null. Recordings
 * travel between the preferences store and .recording files: exportToSdcard writes a recording's
 * JSON with writeUTF and importFromSdcard reads it back with readUTF, so the two must change
 * together.
 */
package com.zaldavio.pianopro;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class FileOperationHelper {
	
	public static final String APP_DIR = "PerfectPiano";
	private static final String REC_EXTENSION = ".recording";
	private static final String SONG_EXTENSION = ".learning";
	
	/**
	 * If external storage is writable, return the path of our app directory, otherwise return null.
	 */
	public static String checkExternalDir() {
		File root = Environment.getExternalStorageDirectory();
		if (!root.canWrite()) {
			return null;
		} else {
			String path = root.toString() + File.separator + APP_DIR;
			File appDir = new File(path);
			if (!appDir.exists()) {
				appDir.mkdir();
			}
			return path;
		}
	}
	
	
	public static boolean exportToSdcard(Context ctx, String key) {
		boolean ok = false;
		String path = checkExternalDir();
		if (path == null) {
			return false;
		}
		Log.e("FileOperationHelper", "External Dir is " + path);
		
		try {
			String json_string = Prefs.getRecording(ctx, key);
			if (json_string == null) {
				return false;
			}
			String title = Recording.parseJsonTitle(json_string);
			if (title == null) {
				return false;
			}
			Log.e("FileOperationHelper", "title " + title);
			// The title becomes the file name, with colons and spaces turned into dots and commas
			// into dashes: "My Song: take 1, v2" becomes "My.Song..take.1-.v2.recording"; two
			// recordings with the same title map to one file, and the later export overwrites the
			// earlier.
			title = title.replace(':', '.');
			title = title.replace(',', '-');
			title = title.replace(' ', '.');
			Log.e("FileOperationHelper", "title " + title);
			File file = new File(path, title + REC_EXTENSION);
			try (FileOutputStream fos = new FileOutputStream(file);
					ObjectOutputStream oos = new ObjectOutputStream(fos)) {
				// writeUTF stores the string after a stream header in modified UTF-8 behind a
				// two-byte length, so JSON longer than 65535 encoded bytes throws and the export
				// returns false.
				oos.writeUTF(json_string);
				
				oos.flush();
			}
			ok = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ok;
	}
	
	/**
	 * Returns true whenever the folder is available, whether or not the file existed or was
	 * deleted.
	 */
	public static boolean removeFile(String name){
		String path = checkExternalDir();
		if (path == null) {
			return false;
		}
		File file = new File(path, name);
		if(file.exists()){
			file.delete();
		}
		return true;
	}

	/**
	 * Appends bare names, not full paths, to files without clearing it; recording mode keeps
	 * .recording files and every other type keeps .learning files.
	 */
	public static boolean listFiles(ArrayList<String> files,final int type) {
		String path = checkExternalDir();
		if (path == null)
			return false;
		File dir = new File(path);
		if (!dir.exists() || !dir.isDirectory()){
			return false;
		}

		FilenameFilter filter = new FilenameFilter () {
			public boolean accept(File dir, String name) {
				if(type == FileManagerActivity.TYPE_RECORDING)
					return name.endsWith(REC_EXTENSION);
				else
					return name.endsWith(SONG_EXTENSION);
			}
		};
		String [] names = dir.list(filter);
		for (String s : names) {
			files.add(s);
		}
		return true;
	}
	
	public static boolean importFromSdcard(Context ctx, String name) {
		try {
			String path = checkExternalDir();
			if (path == null) {
				return false;
			}
			
			File file = new File(path, name);
			if (!file.exists()) {
				return false;
			}
			
			String json_string;
			try (FileInputStream fis = new FileInputStream(file);
					ObjectInputStream ois = new ObjectInputStream(fis)) {
				json_string = ois.readUTF();
			}
			
			if (json_string == null) {
				return false;
			}
			
			Recording r = Recording.fromJSON(json_string);
			if (r == null)
				return false;
			
			// A recording whose key is already stored is refused, so importing the same file twice
			// keeps the first copy and reports failure.
			if (Prefs.checkKeyExist(ctx, r._key))
				return false;
			
			r.save(ctx);
			return true;
			
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		
		return false;
	}
	
	public static LearningSong parseSongFromExternalStorage(Context ctx, String name){
		LearningSong song = null;
		try {
			String path = checkExternalDir();
			if (path == null) {
				return null;
			}
			
			File file = new File(path, name);
			if (!file.exists()) {
				return null;
			}
			
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int readBytes = 0;
			// Reads the whole file into memory 1024 bytes at a time until read returns -1, then
			// decodes the bytes with the platform default charset before LearningSong parses them.
			do {
				readBytes = in.read(buffer);
				if (readBytes > 0)
					content.write(buffer, 0, readBytes);
			} while (readBytes != -1);
			
			Log.e("FileOperationHelper", "content is " + content.toString());
			song = LearningSong.fromString(content.toString());

			in.close();
			
		} catch (IOException e) {
			e.printStackTrace();
			song = null;
		}
		return song;
	}

	/**
	 * Same read loop as parseSongFromExternalStorage, but name is an asset path opened through
	 * AssetManager; a missing asset throws IOException and yields null.
	 */
	public static LearningSong parseSongFromAssets(Context ctx, String name) {
		LearningSong song = null;
		try {
			AssetManager am = ctx.getAssets();
			InputStream in = am.open(name);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int readBytes = 0;
			do {
				readBytes = in.read(buffer);
				if (readBytes > 0)
					content.write(buffer, 0, readBytes);
			} while (readBytes != -1);
			
			Log.e("FileOperationHelper", "content is " + content.toString());
			song = LearningSong.fromString(content.toString());

			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			song = null;
		}
		return song;
	}

}
