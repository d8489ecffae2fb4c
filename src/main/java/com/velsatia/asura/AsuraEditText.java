/*
 * Single-line text field that is never drawn, used to collect keyboard input for native code.
 * After each edit, the text and cursor position, read through AsuraInput, are pushed to
 * AsuraLib.setTextBuffer. The Enter or Done action, or the Back key, ends input through
 * AsuraLib.endTextInput.
 */
package com.velsatia.asura;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class AsuraEditText extends android.widget.EditText 
{

	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
	public AsuraEditText(Context context)
	{
	    super(context);
	    // Every constructor calls init, so all instances get the same single-line setup and
	    // listeners.
	    init();
	}

	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
	public AsuraEditText(Context context, AttributeSet attrs)
	{
	    super(context, attrs);
	    init();
	}

	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
	public AsuraEditText(Context context, AttributeSet attrs, int defStyle)
	{
	    super(context, attrs, defStyle);
	    init();
	}

	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
	void init() 
	{
		this.setSingleLine(true);
		// The view is kept VISIBLE because Android gives focus only to visible views; the empty
		// draw below keeps it off screen.
		this.setVisibility(View.VISIBLE);
		this.setGravity(Gravity.BOTTOM);
		
		TextWatcher xTextWatcher = new TextWatcher() 
		{	    
			// The Editable passed in is ignored; the text and cursor come from AsuraInput instead.
			@Override public void afterTextChanged(Editable s) { AsuraLib.setTextBuffer(AsuraInput.getEditBoxText(), AsuraInput.getEditBoxCursorPos()); }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
		};
	
		TextView.OnEditorActionListener xEditorActionListener = new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int iActionId, KeyEvent event) 
			{
				// IME_NULL is what a hardware Enter key reports, and IME_ACTION_DONE is the soft
				// keyboard's Done key.
				if (iActionId == EditorInfo.IME_NULL || iActionId == EditorInfo.IME_ACTION_DONE) 
				{
					AsuraLib.endTextInput();
				}
				// Returning true for every action, not just these two, means the default editor
				// handling never runs.
				return(true);
			}
		};  
	
		this.addTextChangedListener(xTextWatcher);
		this.setOnEditorActionListener(xEditorActionListener);
		
	}
	
	/* ------------------------------------------------------------------- */
	/** Intercept the back key (Android only). */	
	/* ------------------------------------------------------------------- */
	@Override 
	public boolean dispatchKeyEventPreIme( KeyEvent xEvent) 
	{
		// Pre-IME dispatch sees Back before the keyboard does, so Back ends input rather than only
		// hiding the keyboard. Only the key-down is consumed; the key-up passes on to the
		// superclass.
		if ( xEvent.getAction()==KeyEvent.ACTION_DOWN && xEvent.getKeyCode()==KeyEvent.KEYCODE_BACK) 
		{
			AsuraLib.endTextInput();
			return(true);
		}
		
		return(super.dispatchKeyEventPreIme(xEvent));
	}
	
    /* ------------------------------------------------------------------- */
    /* ------------------------------------------------------------------- */
	@Override
	public void draw(Canvas xCanvas)
	{
		/* NO rendering! */
	}
}
