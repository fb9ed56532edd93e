/*
 * Registers dialog backends by manager identifier. create builds each one by reflection through
 * its (String, HashMap) constructor and stores it in a static map. init, dispose and button
 * forwarding are posted to the activity's UI thread via FrameworkWrapper. checkShowDialog and
 * requestDialog instead call the backend directly on the calling thread and return its answer.
 * Button presses flow back through fireOnDialogButtonPressed to the receiver set by configure.
 * create does not initialise the backend, so init has to be called after create.
 */
package com.hg.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

class DialogManager
{
	private static HashMap<String, DialogBackend>
								sBackends					= new HashMap<String, DialogBackend>();
	private static INativeMessageReceiver
								sNativeMessageReceiver		= null;
	
	public enum CallbackMethods 
	{
  		CALLBACK_ON_DIALOG_BUTTON_PRESSED
	}        
	
	public static boolean checkShowDialog(final String managerIdentifier, final int dialogTypeIndex)
	{
		boolean success = false;

		DialogBackend backend = sBackends.get(managerIdentifier);

		if (backend != null)
		{
			// The index is the position in DialogRequestType.values(), so 0 is the first declared
			// type. An index outside that range throws ArrayIndexOutOfBoundsException; false comes
			// back only for an unknown identifier or from the backend itself.
			success = backend.checkShowDialog(DialogRequestType.values()[dialogTypeIndex]);
		}

		return success;
	}
	
	public static void configure(INativeMessageReceiver nativeMessageReceiver)
	{
		sNativeMessageReceiver = nativeMessageReceiver;
	}
	
	public static boolean create(final String managerIdentifier, final String backendClass, final HashMap<String, String> config)
	{
		boolean success = false;

		// The identifier and config go to the constructor here, while BillingManager passes them
		// to the backend's init.
		DialogBackend newBackend = createBackend(managerIdentifier, backendClass, config);

		if (newBackend != null)
		{
			sBackends.put(managerIdentifier, newBackend);
			success = true;
		}

		return success;
	}
	
	private static DialogBackend createBackend(final String managerIdentifier, final String backendClass, final HashMap<String, String> config)
	{
		DialogBackend backend = null;

		try
		{
			Class<?> newClass = Class.forName(backendClass);

			// getConstructor matches parameter types exactly, so the backend needs a public
			// constructor declared with String and HashMap; one declared with Map is not found.
			Constructor<?> constructor = newClass.getConstructor(new Class[]
			{
				String.class, HashMap.class
			});

			backend = (DialogBackend) constructor.newInstance(managerIdentifier, config);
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
		final DialogBackend backend = sBackends.remove(managerIdentifier);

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

	public static void fireOnDialogButtonPressed(final String managerIdentifier, final int buttonIndex)
	{
		// Sends ordinal 0, the only constant, with the button index as a decimal string.
		NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_ON_DIALOG_BUTTON_PRESSED.ordinal(), managerIdentifier, new String[]
		{ String.valueOf(buttonIndex) });
	}
	
	public static void init(final String managerIdentifier)
	{
		final DialogBackend backend = sBackends.get(managerIdentifier);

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
	
	public static boolean requestDialog(final String managerIdentifier, final int dialogTypeIndex)
	{
		boolean success = false;

		DialogBackend backend = sBackends.get(managerIdentifier);

		if (backend != null)
		{
			success = backend.requestDialog(DialogRequestType.values()[dialogTypeIndex]);
		}

		return success;
	}
	
	/**
	 * Carries a press from native code to the backend on the UI thread, the opposite direction to
	 * fireOnDialogButtonPressed.
	 */
	public static void sendDialogButtonPressed(final String managerIdentifier, final int buttonNumber)
	{
		final DialogBackend backend = sBackends.get(managerIdentifier);

		if (backend != null)
		{
			// forward on the UI thread
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.sendDialogButtonPressed(buttonNumber);
				}
			});
		}
	}
}
