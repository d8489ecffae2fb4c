/*
 * Static front for a single PDF document: initialise creates the Android subclass for a file path,
 * and the static calls forward to that instance. When no instance exists they do nothing, except
 * open, which returns uCOULD_NOT_OPEN_FILE. The expected order is initialise, optional box and
 * area setters, open, render, then close. close drops the instance so that initialise can succeed
 * again. Subclasses carry out open, close, cache clearing and rendering using the three rectangles
 * held here.
 */
package com.velsatia.asura;

import android.graphics.RectF;

public abstract class AsuraPDFDocument
{
	//---------------------------------------------------------------------------------------------------------------------
	//
	//---------------------------------------------------------------------------------------------------------------------
	private static AsuraPDFDocument s_xClass = null;

	//---------------------------------------------------------------------------------------------------------------------
	// Return codes
	//---------------------------------------------------------------------------------------------------------------------
	public static final int uDOCUMENT_OK = 0;
	public static final int uINVALID_PARAMETERS = 1;
	public static final int uALREADY_OPEN = 2;
	public static final int uFAILED_TO_CREATE_OBJECT = 3;
	public static final int uFILE_NOT_FOUND = 4;
	public static final int uCOULD_NOT_OPEN_FILE = 5;

	//---------------------------------------------------------------------------------------------------------------------
	//
	//---------------------------------------------------------------------------------------------------------------------
	public static int initialise(String xFilepath)
	{
		// Only one document can exist at a time; a second initialise returns uALREADY_OPEN and
		// keeps the existing instance.
		if (s_xClass != null)
		{
			return uALREADY_OPEN;
		}

		// Create our platform specialised class
		s_xClass = new AsuraPDFDocument_Android(xFilepath);
		// Because new either returns an object or throws, this yields uDOCUMENT_OK whenever the
		// constructor completes.
		return (s_xClass == null) ? uFAILED_TO_CREATE_OBJECT : uDOCUMENT_OK;
	}

	//---------------------------------------------------------------------------------------------------------------------
	// Open the pdf for processing
	//---------------------------------------------------------------------------------------------------------------------
	public static int open()											{ return(s_xClass == null) ? uCOULD_NOT_OPEN_FILE : s_xClass.open_method(); }
	/**
	 * The subclass closes before the reference is dropped, and afterwards every static call falls
	 * back to its no-instance behaviour.
	 */
	public static void close()											{ if (s_xClass != null) { s_xClass.close_method(); s_xClass = null; } }
	public static void clearCache()										{ if (s_xClass != null) { s_xClass.clearCache_method(); } }
	public static void setRenderArea(float fLeft, float fTop, float fRight, float fBottom)	{ if (s_xClass != null) { s_xClass.setRenderArea_method(fLeft, fTop, fRight, fBottom); } }
	public static void setCropBox(float fLeft, float fTop, float fRight, float fBottom) { if (s_xClass != null) { s_xClass.setCropBox_method(fLeft, fTop, fRight, fBottom); } }
	public static void setMediaBox(float fLeft, float fTop, float fRight, float fBottom) { if (s_xClass != null) { s_xClass.setMediaBox_method(fLeft, fTop, fRight, fBottom); } }
	/**
	 * Size, rotation and transparency go straight to the subclass, which renders using the current
	 * render area, crop box and media box.
	 */
	public static void render(int iWidth, int iHeight, int iRotation, boolean bAllowTransparency) { if (s_xClass != null) { s_xClass.render_method(iWidth, iHeight, iRotation, bAllowTransparency); } }

	//---------------------------------------------------------------------------------------------------------------------
	// Members
	//---------------------------------------------------------------------------------------------------------------------
	protected String m_xFilepath;
	/**
	 * All three rectangles start as the unit rectangle (0,0)-(1,1) until the matching setter
	 * replaces them.
	 */
	protected RectF m_xRenderArea;
	protected RectF m_xMediaBox;
	protected RectF m_xCropBox;

	//---------------------------------------------------------------------------------------------------------------------
	// Constructor
	//---------------------------------------------------------------------------------------------------------------------
	protected AsuraPDFDocument(String xFilepath)
	{
		m_xFilepath = xFilepath;
		m_xRenderArea = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
		m_xMediaBox = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
		m_xCropBox = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
	}

	//---------------------------------------------------------------------------------------------------------------------
	// Accessors
	//---------------------------------------------------------------------------------------------------------------------
	private void setCropBox_method(float fLeft, float fTop, float fRight, float fBottom)	{ m_xCropBox = new RectF(fLeft, fTop, fRight, fBottom); }
	private void setMediaBox_method(float fLeft, float fTop, float fRight, float fBottom)	{ m_xMediaBox = new RectF(fLeft, fTop, fRight, fBottom); }
	private void setRenderArea_method(float fLeft, float fTop, float fRight, float fBottom)	{ m_xRenderArea = new RectF(fLeft, fTop, fRight, fBottom); }
	protected static native void storeBitmapData(int[] pixels);


	//---------------------------------------------------------------------------------------------------------------------
	// Platform specific implementation
	//---------------------------------------------------------------------------------------------------------------------
	protected abstract int open_method();
	protected abstract void close_method();
	protected abstract void clearCache_method();
	protected abstract void render_method(int iWidth, int iHeight, int iRotation, boolean bAllowTransparency);
};
