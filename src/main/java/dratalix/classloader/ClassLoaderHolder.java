package dratalix.classloader;

/**
 * This class allows multithreaded access to a singleton instance of the
 * ClassLoader class.
 */
public class ClassLoaderHolder
{
	private ClassLoaderHolder() {}

	/**
	 * Holds the loader, which is created on first use.
	 */
	private static class InstanceHolder
	{
		/**
		 * The JVM initializes this nested class only when getLoader first touches it, so the
		 * loader is built once and class initialization makes that thread-safe without locks.
		 */
		private static final DllInterfaceLoader loader = new DllInterfaceLoader();
	}

	public static DllInterfaceLoader getLoader()
	{
		return InstanceHolder.loader;
	}
}
