/*
 * Keeps a static registry of dialog backends by module identifier and forwards calls to them. init
 * creates a backend by reflection from a class name, registers it and initializes it; dispose and
 * requestDialog look the backend up and do nothing for an unknown identifier. Button presses from
 * backends come back through fireOnDialogButtonPressed and go to the receiver set by configure.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

class DialogManager 
{
    public static enum DialogRequestType
    {
        DIALOG_REQUEST_TYPE_DEFAULT, // Request default backend dialog if exists
        DIALOG_REQUEST_TYPE_CUSTOM, // Request native implemented dialog if exists, otherwise default backend dialog 
        DIALOG_REQUEST_TYPE_FORCED // Force native custom implemented dialog
    }
    
    public static enum CallbackMethods
    {
        CALLBACK_FIRE_ON_DIALOG_BUTTON_PRESSED
    }
    
    // MARK: - Private Properties
    private static HashMap<String, DialogBackend> backends = new HashMap<String, DialogBackend>();
    /**
     * Null until configure is called; every dialog button callback is sent to it.
     */
    private static INativeMessageReceiver sNativeMessageReceiver = null;
    
    public static void configure(INativeMessageReceiver nativeMessageReceiver)
    {
        sNativeMessageReceiver = nativeMessageReceiver;
    }
    
    // MARK: - Public Methods
    public static boolean init(final String moduleIdentifier, final String moduleClass, final HashMap<String, String> backendData)
    {
        boolean success = false;
        
        DialogBackend backend = createBackend(moduleClass);
        
        if(backend != null)
        {
            // Registered before its init runs; an existing entry with the same identifier is
            // replaced by the new backend.
            backends.put(moduleIdentifier, backend);
            backend.init(moduleIdentifier, backendData);
            success = true;
        }
        
        return success;
    }
    
    public static void dispose(final String moduleIdentifier)
    {
        DialogBackend backend = backends.get(moduleIdentifier);
        
        if(backend != null)
        {
            backend.dispose();
        }
    }
    
    public static void requestDialog(final int requestType, final String moduleIdentifier)
    {
        DialogBackend backend = backends.get(moduleIdentifier);
        
        if(backend != null)
        {
            backend.requestDialog(requestType);
        }
    }
    
    @SuppressWarnings("unchecked")
    private static DialogBackend createBackend(final String moduleClass)
    {
        Class<? extends DialogBackend> backendClass;

        DialogBackend backend = null;
        
        try 
        {
            backendClass = (Class<? extends DialogBackend>) Class.forName(moduleClass);
            // newInstance needs an accessible no-argument constructor; a missing class, an
            // abstract class or one that isn't a DialogBackend is printed and leaves backend null,
            // so init returns false.
            backend = backendClass.newInstance();
        } 
        catch (InstantiationException e) 
        {
            e.printStackTrace();
        } 
        catch (IllegalAccessException e) 
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e) 
        {
            e.printStackTrace();
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }
        
        return backend;
    }
    
    public static void fireOnDialogButtonPressed(String moduleIdentifier, int buttonNumber)
    {
        // buttonNumber travels as the single string argument alongside the module identifier, e.g.
        // the info backend's back button sends {"1"}.
        NativeMessageHandler.fireNativeCallback(sNativeMessageReceiver, CallbackMethods.CALLBACK_FIRE_ON_DIALOG_BUTTON_PRESSED.ordinal(), moduleIdentifier, new String[] { String.valueOf(buttonNumber) });
    }
}
