package dratalix.classloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class DllInterfaceLoader extends ClassLoader
{
	public DllInterfaceLoader()
	{
	}

	/**
	 * Loads com.ddtek.util.UtilType2DLLInterface from the same location this
	 * class was loaded from. Returns null if it cannot be loaded.
	 */
	public Class loadInterfaceClass()
	{
		InputStream inputStream = null;
		JarFile jar = null;

		try
		{
			String loaderClassName = getClass().getName();
			// Keeps only the simple name after the last dot so getResource resolves it relative to
			// this class's own package.
			String loaderSimpleName = loaderClassName.substring(loaderClassName.lastIndexOf('.') + 1);
			URL url = getClass().getResource(loaderSimpleName + ".class");
			String loaderClassFile = loaderClassName.replace('.', '/') + ".class";
			String urlString = url.toString();
			int fileLen = 0;

			// The loader class is in a file
			if (urlString.startsWith("file:/"))
			{
				// Strips the scheme, keeping the path's leading slash, and swaps this class's path for
				// the interface's path, so the interface must sit in the same classes root.
				urlString = urlString.substring("file:".length()).replaceAll(loaderClassFile, "com/ddtek/util/UtilType2DLLInterface.class");
				File file = new File(urlString);
				inputStream = new FileInputStream(file);
				fileLen = (int)file.length();
			}
			// The loader class is in a jar file, get it from there
			else if (urlString.startsWith("jar:file:/"))
			{
				urlString = urlString.substring("jar:file:".length());
				// Assumes the jar path ends in "jar!"; the +2 below skips the "!/" separator to
				// leave the entry name.
				int jarPathLength = urlString.indexOf("jar!") + "jar".length();
				String jarFilePart = urlString.substring(0, jarPathLength);
				String entryName = urlString.substring(jarPathLength+2).replaceAll(loaderClassFile, "com/ddtek/util/UtilType2DLLInterface.class");
				jar = new JarFile(jarFilePart);
				ZipEntry zipEntry = jar.getEntry(entryName);
				inputStream = jar.getInputStream(zipEntry);
				fileLen = (int)zipEntry.getSize();		
			}
			else
			{
				return null;
			}
			byte b[] = new byte[fileLen];
			int count = 0;
			// Loops because read may return fewer bytes than asked; a read that keeps returning -1
			// before fileLen is reached never ends this loop.
			while (count < fileLen)
			{
				int cnt = inputStream.read(b, count, b.length - count);
				if (cnt > 0)
				{
					count += cnt;
				}
			}

			// defineClass throws if this loader already defined the name, so a second call reuses
			// the earlier class.
			Class lClass = findLoadedClass("com.ddtek.util.UtilType2DLLInterface");
			Class cl = null;
			if (lClass == null)
			{
				cl = defineClass("com.ddtek.util.UtilType2DLLInterface", b, 0, b.length);
			}
			else
			{
				cl = lClass;
			}
			return cl;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (Exception e)
				{}
			}
			if (jar != null)
			{
				try
				{
					jar.close();
				}
				catch (Exception e)
				{}
			}
		}
	}
}
