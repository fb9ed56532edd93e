/*
 * Keeps a static map from manager identifier to a BillingBackend, which init loads by class name
 * through reflection. Native requests are looked up in that map on the calling thread and then
 * posted as backend calls to the UI thread through Application. Backends report back through the
 * static fire methods. Each fire method packs its arguments as strings and hands them, with a
 * CallbackMethods ordinal, to NativeMessageHandler.fireNativeCallback using the receiver stored by
 * configure. That receiver starts as null and is read at send time, so configure has to run before
 * the first callback is fired.
 */
package com.hg.android.cocos2dx.hgutil;

import com.hg.android.cocos2dx.Application;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class BillingManager
{
	public static final String				BACKEND_KEY_CONSUMABLE_ITEM			= "billingmanager.consumable.item";
	public static final String				BACKEND_KEY_MANAGED_ITEM			= "billingmanager.managed.item";

	/**
	 * Every lookup, insert and removal happens on the calling thread, and only the backend work
	 * itself is deferred to the UI thread.
	 */
	private static HashMap<String, BillingBackend>
											sBackends							= new HashMap<String, BillingBackend>();
	private static INativeMessageReceiver	sNativeMessageReceiver				= null;

	/**
	 * The ordinal of each constant is the number sent to native code, so this order fixes the
	 * numbers: purchase success 0, purchase failure 1, restored 2, supported 3, item information
	 * finished 4, single item information 5.
	 */
	public enum CallbackMethods
	{
		CALLBACK_ON_REQUEST_PURCHASE_SUCCESS, 
  		CALLBACK_ON_REQUEST_PURCHASE_FAILURE,
  		CALLBACK_ON_TRANSACTION_RESTORED, 
  		CALLBACK_ON_INAPP_PURCHASE_SUPPORTED,
  		CALLBACK_ON_RECEIVED_ITEM_INFORMATION,
  		CALLBACK_CREATE_NATIVE_ITEM_INFORMATION
	}

	public static void configure(INativeMessageReceiver nativeMessageReceiver)
	{
		sNativeMessageReceiver = nativeMessageReceiver;
	}

	/**
	 * Returns false when the backend class cannot be loaded or constructed. A second init with
	 * the same identifier replaces the earlier map entry, and this method does not dispose the
	 * replaced backend.
	 */
	public static boolean init(final String managerIdentifier, final String backendClass, final HashMap<String, String> config)
	{
		boolean success = false;

		// If creation fails the map is not touched, so a backend already registered under this
		// identifier stays in use.
		BillingBackend newBackend = createBackend(backendClass);

		if (newBackend != null)
		{
			// The backend is stored before its init runs, so lookups by this identifier made
			// during that init already find it.
			sBackends.put(managerIdentifier, newBackend);
			newBackend.init(managerIdentifier, config);
			success = true;
		}

		return success;
	}

	/**
	 * The class needs a public no-argument constructor. Reflection failures are printed and give
	 * null. A class that is not a BillingBackend fails the cast with a ClassCastException, which
	 * is not caught here.
	 */
	private static BillingBackend createBackend(final String backendClass)
	{
		BillingBackend backend = null;

		try
		{
			Class<?> newClass = Class.forName(backendClass);

			Constructor<?> constructor = newClass.getConstructor();

			backend = (BillingBackend) constructor.newInstance();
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
		// Removal happens at once, so requests that arrive after this call no longer reach the
		// backend, even before its dispose has run on the UI thread.
		final BillingBackend backend = sBackends.remove(managerIdentifier);

		if (backend != null)
		{
			// perform dispose on UI thread
			Application.getInstance().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.dispose();
				}
			});
		}
	}

	public static void fireOnReceivedItemInformation(final String managerIdentifier, final String itemIdentifier, final String itemName, final String itemLocalizedPrice)
	{
		// Sends ordinal 5 rather than CALLBACK_ON_RECEIVED_ITEM_INFORMATION, with the payload
		// ordered as identifier, localized price, then name.
		NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_CREATE_NATIVE_ITEM_INFORMATION.ordinal(), managerIdentifier, new String[]
		{ itemIdentifier, itemLocalizedPrice, itemName });
	}

	public static void fireOnInAppPurchaseSupported(final String managerIdentifier, final boolean isSupported)
	{
		// The flag is flattened to "1" for true and "0" for false.
		NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_ON_INAPP_PURCHASE_SUPPORTED.ordinal(), managerIdentifier, new String[]
		{ isSupported ? "1" : "0" });
	}

	public static void fireOnReceivedItemInformationFinished(final String managerIdentifier)
	{
		// Carries no payload and uses ordinal 4, marking the end of the per-item messages sent
		// through fireOnReceivedItemInformation.
		NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_ON_RECEIVED_ITEM_INFORMATION.ordinal(), managerIdentifier);
	}

	public static void fireOnFailedTransaction(final String managerIdentifier, final String itemIdentifier, final int error)
	{
		// The error number is sent as it is: 1 cancelled by the user, 5 no valid configuration,
		// 8 failed.
		NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_ON_REQUEST_PURCHASE_FAILURE.ordinal(), managerIdentifier, new String[]
		{ itemIdentifier, String.valueOf(error) });
	}

	public static void fireOnCompleteTransaction(final String managerIdentifier, final String itemIdentifier, final int purchaseState)
	{
		// The purchase state goes out as a decimal string, so 2 becomes "2".
		NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_ON_REQUEST_PURCHASE_SUCCESS.ordinal(), managerIdentifier, new String[]
		{ itemIdentifier, String.valueOf(purchaseState) });
	}

	public static void fireOnRestoreTransaction(final String managerIdentifier, final String itemIdentifier, final int purchaseState)
	{
		NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_ON_TRANSACTION_RESTORED.ordinal(), managerIdentifier, new String[]
		{ itemIdentifier, String.valueOf(purchaseState) });
	}

	/**
	 * With no backend under the identifier, the answer is "0", sent immediately on the calling
	 * thread. With a backend, native code hears back only when that backend calls
	 * fireOnInAppPurchaseSupported.
	 */
	public static void requestInAppPurchaseSupported(final String managerIdentifier)
	{
		final BillingBackend backend = sBackends.get(managerIdentifier);

		if (backend != null)
		{
			Application.getInstance().runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Nothing is returned to the caller here. This method and the unregistered
					// case above are the only shown senders of ordinal 3.
					backend.isBillingSupported();
				}
			});
		}
		else
		{
			fireOnInAppPurchaseSupported(managerIdentifier, false);
		}
	}

	public static void requestItemInformation(final String managerIdentifier)
	{
		// An unknown identifier drops the request without any callback, unlike
		// requestInAppPurchaseSupported. The same holds for requestPurchase and
		// requestRestorePurchases.
		final BillingBackend backend = sBackends.get(managerIdentifier);

		if (backend != null)
		{
			Application.getInstance().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.requestItemInformation();
				}
			});
		}
	}

	public static void requestPurchase(final String managerIdentifier, final String itemIdentifier)
	{
		final BillingBackend backend = sBackends.get(managerIdentifier);

		if (backend != null)
		{
			Application.getInstance().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.requestPurchase(itemIdentifier);
				}
			});
		}
	}

	public static void requestRestorePurchases(final String managerIdentifier)
	{
		final BillingBackend backend = sBackends.get(managerIdentifier);

		if (backend != null)
		{
			Application.getInstance().runOnUiThread(new Runnable()
			{
				public void run()
				{
					backend.requestRestoreTransactions();
				}
			});
		}
	}
}
