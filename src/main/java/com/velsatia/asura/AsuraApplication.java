/*
 * Application entry point that loads the native library when the class loads, then at startup
 * stores the application context and starts the native side and the lifecycle observer.
 */
package com.velsatia.asura;

import android.app.Application;

public class AsuraApplication extends Application 
{
	static
	{
		AsuraLib.loadSystemLibrary();
	}
	
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// The context is stored before AsuraLib.onApplicationCreate and the observer registration
		// below run.
		Asura.setContext(getApplicationContext());
		
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
		Asura.OutputToDebugger.info("AsuraApplication.onCreate");
		Asura.OutputToDebugger.info("-------------------------------------------------------------------------------");
		
		AsuraLib.onApplicationCreate();
		
    	/** Register the lifecycle observer */
    	AsuraLifecycleObserver.registerObserver();	
	}
}
