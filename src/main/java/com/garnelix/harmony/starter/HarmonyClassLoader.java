package com.garnelix.harmony.starter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Class loader over the jar files and class folders of the application. The launcher
 * fills it with the class path and library path read from its properties file and loads
 * the application's main class through it; the updater adds the paths of the client's
 * configuration to it before it starts the client.
 */
public class HarmonyClassLoader extends URLClassLoader {

	/** Folders searched for native libraries, in the order they were added. */
	private List m_LibraryPaths = new ArrayList();

	/** Create a class loader with no class path yet.
	 * @param parent - the class loader to delegate to first.
	 */
	public HarmonyClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}

	/** Add a jar file or a class folder to the class path. A path that is already
	 * on the class path is not added again.
	 * @param path - path of the jar file or the folder holding the classes.
	 */
	public void setClassPath(String path) {
		if (null == path || isClassPathExist(path)) {
			return;
		}
		try {
			// The absolute form resolves a relative path against the working folder at the time of
			// the call. File.toURI ends the URL with a slash only for an existing folder, and
			// URLClassLoader treats any URL without that slash as a jar.
			addURL(new File(path).getAbsoluteFile().toURI().toURL());
		} catch (MalformedURLException e) {
			Launcher.logString("HarmonyClassLoader: invalid class path " + path);
		}
	}

	/** Add a folder to the folders searched for native libraries.
	 * @param path - the folder holding native libraries.
	 */
	public void setLibraryPath(String path) {
		if (null == path) {
			return;
		}
		File folder = new File(path).getAbsoluteFile();
		if (!m_LibraryPaths.contains(folder)) {
			m_LibraryPaths.add(folder);
		}
	}

	/** Check if a jar file or class folder is on the class path already.
	 * @param path - path of the jar file or class folder.
	 * @return true when the class path holds the path, otherwise false.
	 */
	public boolean isClassPathExist(String path) {
		try {
			// Paths are compared in absolute, not canonical, form, so a/../b.jar and b.jar count
			// as two different entries.
			URL url = new File(path).getAbsoluteFile().toURI().toURL();
			URL[] urls = getURLs();
			for (int i=0; i < urls.length; i++) {
				if (urls[i].equals(url)) {
					return true;
				}
			}
		} catch (MalformedURLException e) {
		}
		return false;
	}

	/** Look for a native library in the library folders.
	 * @param libname - the library name, without prefix and suffix of the platform.
	 * @return the absolute path of the library file, or null to let the VM search
	 *         its own library path.
	 */
	protected String findLibrary(String libname) {
		String fileName = System.mapLibraryName(libname);
		// Folders are tried in the order they were added, and the first one holding the file wins.
		// Otherwise the inherited lookup is used.
		for (int i=0; i < m_LibraryPaths.size(); i++) {
			File file = new File((File)m_LibraryPaths.get(i), fileName);
			if (file.isFile()) {
				return file.getAbsolutePath();
			}
		}
		return super.findLibrary(libname);
	}
}
