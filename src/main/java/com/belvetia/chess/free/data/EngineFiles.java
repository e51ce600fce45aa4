/*
 * Copies the opening book from the app's assets into its private files directory, so the engine
 * can open it as an ordinary file under getDataPath.
 */
package com.belvetia.chess.free.data;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts the engine's data file, the opening book shipped in assets, into the app's storage, where
 * the engine reads it from.
 */
public class EngineFiles {
	
	public static final String BOOK_FILE = "book.txt";
	
	public static String getDataPath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}
	
	/**
	 * Copies the book once; a copy already in storage is kept.
	 */
	public static void prepare(Context context) {
		
		File book = new File(getDataPath(context), BOOK_FILE);
		
		// An existing copy is never refreshed, even if the asset differs.
		if(book.exists()) {
			return;
		}
		
		InputStream in = null;
		OutputStream out = null;
		
		try {
			in = context.getAssets().open(BOOK_FILE);
			out = new FileOutputStream(book);
			
			byte[] buffer = new byte[4096];
			int read = 0;
			
			while((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} catch(Exception ex) {
			Log.e("EngineFiles", "Could not copy the engine data file", ex);
			// A partial copy is removed, so the next call tries again instead of keeping it.
			book.delete();
		} finally {
			try { if(in != null) in.close(); } catch(Exception e) {}
			try { if(out != null) out.close(); } catch(Exception e) {}
		}
	}
}
