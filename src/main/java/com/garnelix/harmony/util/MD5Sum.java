/*
 * Computes the MD5 digest of a file's contents as a hex string and checks it against an expected
 * checksum; main prints the digest of each file named on the command line. Any failure while
 * reading gives null, which isChecksumCorrect counts as a mismatch.
 */
package com.garnelix.harmony.util;

import com.twmacinta.util.MD5;
import com.twmacinta.util.MD5InputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Iterator;

public class MD5Sum {
	public static boolean isChecksumCorrect(File filePath, String checksum) {
		String fileChecksum = getFileChecksum(filePath);
		// The match is exact and case-sensitive, so the expected checksum must use the same letter
		// case that MD5.asHex produces.
		return fileChecksum != null && fileChecksum.equals(checksum);
	}
	
	public static String getFileChecksum(File file) {
		String hash = null;
		try {
			// The bytes read into the buffer are thrown away; its size only sets how much each
			// read pushes through the digest.
			byte[] buf = new byte[65536]; //64kB buffer

			MD5InputStream in = null;
			
			in = new MD5InputStream(new BufferedInputStream(
	                new FileInputStream(file)));

			// reading through the stream updates its hash
			while (in.read(buf) != -1) {
            }			
			
			hash = MD5.asHex(in.hash());
			
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
			hash = null;
		}
		
		return hash;
	}
	public static void main(String[] args) {
		Iterator argsIt = Arrays.asList(args).iterator();

		String filename = null;
		String checksum = null;
		while(argsIt.hasNext()) {
			filename = (String) argsIt.next();
			File file = new File(filename);
			checksum = MD5Sum.getFileChecksum(file);
			// A file that could not be read is printed with "null" as its checksum.
			System.out.println(filename + ": " + checksum);
		}
	}
}
