/*
 * Drives the on-screen keyboard bridge under Robolectric. Each test asks AsuraInput to show the
 * keyboard for the last child of the running activity's content view, an AsuraEditText. It then
 * checks that box's input type, focus and soft-input state, and what the box reports to the engine
 * as text changes or input ends. After each request the main looper is idled, so any work the call
 * queues there has run before the checks.
 */
package com.velsatia.asura;

import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest
{
	@Rule public EngineOutput m_xEngine = new EngineOutput();
	@Rule public RunningActivity m_xMain = new RunningActivity();
	private AsuraEditText m_xEditBox;

	@Before
	public void start()
	{
		ViewGroup xContent = m_xMain.get().findViewById(android.R.id.content);
		// The edit box is found by position, as the content view's last child; if the activity
		// adds another view after it, this cast fails in every test.
		m_xEditBox = (AsuraEditText) xContent.getChildAt(xContent.getChildCount() - 1);
	}

	/**
	 * Shows the keyboard with the given text and mode, then idles the main looper.
	 */
	private void show(String xText, int iMode)
	{
		AsuraInput.showKeyboard(xText, iMode);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachModeSetsTheEditBoxAndOpensTheKeyboard()
	{
		// The box starts unfocusable; showing makes it focusable and hiding makes it unfocusable
		// again, as the end of this test checks.
		assertFalse(m_xEditBox.isFocusable());
		show("secret", 1);
		// Mode 1 gives a text class with the password variation plus a password transformation, so
		// the text is masked.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, m_xEditBox.getInputType());
		assertTrue(m_xEditBox.getTransformationMethod() instanceof PasswordTransformationMethod);
		show("me@example.com", 2);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, m_xEditBox.getInputType());
		// Moving from mode 1 to mode 2 drops the transformation method, so the text is no longer
		// masked.
		assertNull(m_xEditBox.getTransformationMethod());
		show("42", 3);
		assertEquals(InputType.TYPE_CLASS_NUMBER, m_xEditBox.getInputType());
		show("name", 0);
		assertEquals(InputType.TYPE_CLASS_TEXT, m_xEditBox.getInputType());

		// Each show replaces the box's text, so only the last text given, "name", remains.
		assertEquals("name", m_xEditBox.getText().toString());
		assertTrue(m_xEditBox.isFocusable() && m_xEditBox.hasFocus());
		InputMethodManager xIme = (InputMethodManager) m_xMain.get().getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(xIme).isSoftInputVisible());

		// Hiding also needs the looper idled before the box's focusable state and the soft-input
		// state are checked.
		AsuraInput.hideKeyboard();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(m_xEditBox.isFocusable());
		assertFalse(shadowOf(xIme).isSoftInputVisible());
	}

	@Test
	public void typedTextAndTheEndOfInputReachTheEngine()
	{
		show("ab", 0);
		// Showing reports the starting text at once; the second value matches the text length in
		// both cases here, 2 for "ab" and 3 for "abc".
		m_xEngine.expect("setTextBuffer(\"ab\", 2)");
		m_xEditBox.append("c");
		m_xEngine.expect("setTextBuffer(\"abc\", 3)");

		// Only the done action ends input; clearing the record afterwards lets the search action
		// be checked on its own.
		m_xEditBox.onEditorAction(EditorInfo.IME_ACTION_DONE);
		m_xEngine.expect("endTextInput()");
		m_xEngine.clear();
		m_xEditBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertFalse(m_xEngine.has("endTextInput()"));
		// A pre-IME back key press is consumed, returning true, and it ends input the same way the
		// done action does.
		assertTrue(m_xEditBox.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		m_xEngine.expect("endTextInput()");
	}
}
