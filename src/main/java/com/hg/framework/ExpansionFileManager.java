/*
 * Registers expansion file backends by manager identifier, building each by reflection through a
 * (String, HashMap) constructor in the same way DialogManager does. init, checkForExpansionFiles
 * and dispose are posted to the activity's UI thread and do nothing for an unknown identifier.
 * Results come back when a backend calls fireOnExpansionFileAvailable, which sends the file path
 * to the receiver set by configure. create has to come before init or checkForExpansionFiles,
 * because both only act on backends already in the map.
 */
package com.hg.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class ExpansionFileManager
{
	private static HashMap<String, ExpansionFileBackend>
								sBackends			= new HashMap<String, ExpansionFileBackend>();
	private static INativeMessageReceiver
								sMessageReceiver	= null;

	/**
	 * Its single constant gives ordinal 0, the only callback number this manager sends.
	 */
	private enum CallbackMethods
	{
		CALLBACK_ON_EXPANSIONFILE_AVAILABLE
	}

	public static void checkForExpansionFiles(final String managerIdentifier)
	{
		// The lookup runs on the calling thread, and the check is queued, so this returns before
		// any result is fired.
		final ExpansionFileBackend backend = sBackends.get(managerIdentifier);

		if (backend != null)
		{
			// check on main thread
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.checkForExpansionFiles();
				}
			});
		}
	}

	public static void configure(INativeMessageReceiver nativeMessageReceiver)
	{
		sMessageReceiver = nativeMessageReceiver;
	}

	public static boolean create(final String managerIdentifier, final String backendClass, final HashMap<String, String> config)
	{
		boolean success = false;

		// A failed creation leaves any earlier backend under the identifier in place. A successful
		// one replaces it in the map without disposing it.
		ExpansionFileBackend newBackend = createBackend(managerIdentifier, backendClass, config);

		if (newBackend != null)
		{
			sBackends.put(managerIdentifier, newBackend);
			success = true;
		}

		return success;
	}

	private static ExpansionFileBackend createBackend(final String managerIdentifier, final String backendClass, final HashMap<String, String> config)
	{
		ExpansionFileBackend backend = null;

		try
		{
			Class<?> newClass = Class.forName(backendClass);

			Constructor<?> constructor = newClass.getConstructor(new Class[]
			{
				String.class, HashMap.class
			});

			backend = (ExpansionFileBackend) constructor.newInstance(managerIdentifier, config);
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}

		return backend;
	}

	public static void dispose(final String managerIdentifier)
	{
		// Removal is immediate, so later requests for this identifier are ignored even before the
		// queued dispose runs.
		final ExpansionFileBackend backend = sBackends.remove(managerIdentifier);

		if (backend != null)
		{
			// perform dispose on UI thread
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.dispose();
				}
			});
		}
	}

	public static void fireOnExpansionFileAvailable(final String managerIdentifier, final String expansionFilePath)
	{
		// The path is sent as the only string in the payload.
		NativeMessageHandler.fireNativeCallback(sMessageReceiver, CallbackMethods.CALLBACK_ON_EXPANSIONFILE_AVAILABLE.ordinal(), managerIdentifier, new String[]
		{ expansionFilePath });
	}

	public static void init(final String managerIdentifier)
	{
		// Posted to the UI thread, so this returns before the backend's init has run.
		final ExpansionFileBackend backend = sBackends.get(managerIdentifier);

		if (backend != null)
		{
			// initialize on main thread
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.init();
				}
			});
		}
	}
}
