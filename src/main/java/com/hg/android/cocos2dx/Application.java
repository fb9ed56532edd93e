/*
 * Relays the launcher activity's lifecycle calls and activity results to PluginRegistry, each
 * after the framework's super call. On creation it also records itself in a static field, so code
 * without a Context can reach it.
 */
package com.hg.android.cocos2dx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hg.android.cocos2dx.hgutil.IActivityLifecycleListener;
import com.hg.android.cocos2dx.hgutil.PluginRegistry;

/**
 * The launcher activity. The managers reach it through getInstance(); its activity results and
 * lifecycle calls go on to the listeners in PluginRegistry.
 */
public class Application extends Activity
{
  /**
   * Written only in onCreate, so it refers to the most recently created instance.
   */
  private static Application sInstance;

  /** The running instance, set in onCreate; null before the first start. */
  public static Application getInstance()
  {
    return sInstance;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Stored before the onCreate dispatch, so listeners reacting to it can already call
    // getInstance.
    sInstance = this;
    PluginRegistry.dispatchLifecycleEvent(IActivityLifecycleListener::onCreate);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Each result is passed on whatever its request code; PluginRegistry routes it to the listener
    // registered under that code.
    PluginRegistry.dispatchActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    PluginRegistry.dispatchLifecycleEvent(IActivityLifecycleListener::onStart);
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    PluginRegistry.dispatchLifecycleEvent(IActivityLifecycleListener::onRestart);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    PluginRegistry.dispatchLifecycleEvent(IActivityLifecycleListener::onResume);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    PluginRegistry.dispatchLifecycleEvent(IActivityLifecycleListener::onPause);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    PluginRegistry.dispatchLifecycleEvent(IActivityLifecycleListener::onStop);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Listeners hear onDestroy only after super.onDestroy has run, like every other event here.
    PluginRegistry.dispatchLifecycleEvent(IActivityLifecycleListener::onDestroy);
  }
}
