package com.velsatia.asura;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The activity's content view: a GLES 2 surface whose renderer drives the engine, one step a
 * frame.
 */
public class AsuraView extends GLSurfaceView
{
	public AsuraView(Context xContext)
	{
		super(xContext);
		setEGLContextClientVersion(2);
		setRenderer(new Renderer());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder xHolder)
	{
		AsuraLib.onSurfaceDestroyed();
		super.surfaceDestroyed(xHolder);
	}

	/**
	 * Immersive mode is lost while the window is unfocused, so it is applied again on return.
	 */
	public void onFocusChanged(boolean bFocused)
	{
		if (bFocused)
		{
			Asura.setImmersiveMode();
		}
	}

	private static class Renderer implements GLSurfaceView.Renderer
	{
		@Override
		public void onSurfaceCreated(GL10 xGL, EGLConfig xConfig)
		{
			AsuraLib.onSurfaceCreated();
		}

		@Override
		public void onSurfaceChanged(GL10 xGL, int iWidth, int iHeight)
		{
			AsuraLib.init(iWidth, iHeight);
		}

		@Override
		public void onDrawFrame(GL10 xGL)
		{
			AsuraLib.step();
		}
	}
}
