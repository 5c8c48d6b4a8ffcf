package dalmeza.iesad;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * File helpers for the settings, queue and mail files. Paths are relative to the working directory.
 */
public class FileOps {

	/**
	 * The whole file as text, or "" when it cannot be read.
	 */
	public static String readTextFileNoError(String fileName) {
		try {
			return(new String(Files.readAllBytes(Paths.get(fileName))));
		} catch(Exception e) {
			return("");
		}
	}

	/**
	 * Replaces the file's contents with the text. A failure is printed, not thrown.
	 */
	public static void writeToFile(String fileName, String text) {
		try {
			Files.write(Paths.get(fileName), text.getBytes());
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	public static byte[] readBinaryFile(String fileName) throws IOException {
		return(Files.readAllBytes(Paths.get(fileName)));
	}

	/**
	 * Overwrites dest if it exists.
	 */
	public static void copyFile(File source, File dest) throws IOException {
		Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
