/*
 * Connects the OS soft keyboard to one shared AsuraEditText, which initialiseEditBox lays over the
 * activity content with focus turned off. showKeyboard and hideKeyboard post their work to the UI
 * thread. There they switch the box's focusability, choose its input type, seed its text and ask
 * InputMethodManager to show or hide the keyboard. The engine reads the typed text and cursor back
 * through the two getters, which return "" and 0 before the box exists. initialiseEditBox has to
 * run before showKeyboard, or the posted task only logs a warning.
 */
package com.velsatia.asura;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

class AsuraInput
{
	/**
	 * Null until initialiseEditBox runs; both keyboard tasks and the getters test for that.
	 */
	private static AsuraEditText s_xEditBox;

	// Key codes for mouse wheel events
	public static final int KEYCODE_MOUSE_WHEEL_DOWN = 510;
	public static final int KEYCODE_MOUSE_WHEEL_UP = 511;
	public static final int KEYCODE_MOUSE_WHEEL_LEFT = 509;
	public static final int KEYCODE_MOUSE_WHEEL_RIGHT = 508;


	//---------------------------------------------------------------------------------------------------------------------
	//
	//---------------------------------------------------------------------------------------------------------------------
	private static void info(String xMsg) { }

	/**
	 * Gives an empty string and cursor position 0 when no edit box has been created.
	 */
	public static String getEditBoxText()               { return (s_xEditBox != null) ? s_xEditBox.getText().toString() : ""; }
	public static int getEditBoxCursorPos()             { return (s_xEditBox != null) ? s_xEditBox.getSelectionStart() : 0; }

	public static void onCreate() {}
	public static void onPause() {}
	public static void onResume()
	{
	}

	//---------------------------------------------------------------------------------------------------------------------
	//
	//---------------------------------------------------------------------------------------------------------------------
	public static void initialiseEditBox(Activity xActivity)
	{
		// Create the edit box
		s_xEditBox = new AsuraEditText(Asura.getAppContext());
		// Fills the whole content area and is added on top of whatever content view the activity
		// already has.
		xActivity.addContentView(s_xEditBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Don't process messages by default.
		s_xEditBox.setFocusableInTouchMode(false);
		// With focus off, the box takes no key or touch input until showKeyboard turns focus back
		// on.
		s_xEditBox.setFocusable(false);
	}

	//---------------------------------------------------------------------------------------------------------------------
	// Open an OS keyboard
	//---------------------------------------------------------------------------------------------------------------------
	public static void showKeyboard(final String xString, final int uType)
	{
		info("Opening keyboard!");

		Asura.getMainActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				info("Opening keyboard on UI thread!");
				if (s_xEditBox != null)
				{
					info("Found edit box!");

					// uType 1 selects password entry, 2 an email address and 3 digits only; any
					// other value falls through to plain text.
					if (uType == 1)
					{
						// Password mode
						s_xEditBox.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
						// Only password mode masks characters; the other modes set the method to
						// null so masking from an earlier password session does not carry over.
						s_xEditBox.setTransformationMethod(new PasswordTransformationMethod());
					}
					else
					if (uType == 2)
                    {
                        // Email address mode
                        s_xEditBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        s_xEditBox.setTransformationMethod(null);
                    }
					else
                    if (uType == 3)
                    {
                        // Allow only numeric characters
                        s_xEditBox.setInputType(InputType.TYPE_CLASS_NUMBER);
                        s_xEditBox.setTransformationMethod(null);
                    }
					else
					{
                        // Normal text mode
						s_xEditBox.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
						s_xEditBox.setTransformationMethod(null);
					}


					// Start processing messages and force the edit box to update the cursor position
                    s_xEditBox.setFocusableInTouchMode(true);
                    s_xEditBox.setFocusable(true);
                    // Clearing first means the seeded string replaces text left from the previous
                    // session rather than being added to it.
                    s_xEditBox.setText("");
					s_xEditBox.append(xString);
					s_xEditBox.requestFocus();

					// Open the keyboard
					if (Asura.getMainActivity() != null && Asura.getMainActivity().getApplicationContext() != null)
					{
						InputMethodManager imm = (InputMethodManager)(Asura.getMainActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE));
						if (imm != null)
						{
							// The keyboard is only requested after requestFocus, so it attaches to
							// the edit box.
							imm.showSoftInput(s_xEditBox, 0);
						}
					}
				}
				else
				{
					Asura.OutputToDebugger.warn("No AsuraEditText, nothing to connect the keyboard to!");
				}
			}
		});
	}

	//---------------------------------------------------------------------------------------------------------------------
	// Hide the OS keyboard
	//---------------------------------------------------------------------------------------------------------------------
	public static void hideKeyboard()
	{
		Asura.getMainActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (s_xEditBox != null)
				{
					// Stop processing messages.
					s_xEditBox.setFocusableInTouchMode(false);
					// Focus is turned off before the keyboard is dismissed, so the box stops
					// taking input even when no InputMethodManager is available.
					s_xEditBox.setFocusable(false);

					if (Asura.getMainActivity() != null && Asura.getMainActivity().getApplicationContext() != null)
					{
						InputMethodManager imm = (InputMethodManager)(Asura.getMainActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE));
						if (imm != null)
						{
							// Uses the edit box's window token to identify which window's keyboard
							// to close.
							imm.hideSoftInputFromWindow(s_xEditBox.getWindowToken(), 0);
						}
					}
				}
				else
				{
					Asura.OutputToDebugger.warn("No AsuraEditText, nothing to disconnect the keyboard from!");
				}
			}
		});
	}
}
