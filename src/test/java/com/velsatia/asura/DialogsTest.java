/*
 * Checks the dialogs and toasts Asura shows over the running activity, and the assert dialog whose
 * answer the engine reads back as a number. Dialogs appear and buttons act only once the main
 * looper runs, so shown() and click() idle it.
 */
package com.velsatia.asura;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
	@Rule public RunningActivity m_xMain = new RunningActivity();

	private static AlertDialog shown()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog xDialog, int iButton)
	{
		xDialog.getButton(iButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alertsPopupsAndToasts()
	{
		// An array holds the count so the lambda can change it.
		final int[] aiClicked = { 0 };
		DialogInterface.OnClickListener xCount = (xDialog, iWhich) -> ++aiClicked[0];
		Asura.displayAlertDialog(m_xMain.get(), "Title", "One button", null, "Fine", xCount);
		AlertDialog xOne = shown();
		assertEquals("One button", shadowOf(xOne).getMessage());
		// With one button, its label goes on the neutral button.
		assertEquals("Fine", xOne.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		click(xOne, DialogInterface.BUTTON_NEUTRAL);

		Asura.displayAlertDialog(m_xMain.get(), "", "Two buttons", null, "Yes", xCount, "No", xCount);
		AlertDialog xTwo = shown();
		// With two, the first label goes on the positive button and the second on the negative;
		// both listeners are xCount, so the neutral and negative clicks make 2.
		click(xTwo, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, aiClicked[0]);

		// A toast leaves an open dialog alone.
		Asura.displayPopupDialog("Saved");
		AlertDialog xPopup = shown();
		Asura.displayToast("Hello", Toast.LENGTH_LONG);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(xPopup.isShowing());
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
		// The duration given is the one the toast gets.
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		click(xPopup, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(xPopup.isShowing());

		Asura.displayToast(com.velsatia.app2000ad.R.string.app_name);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Asura", ShadowToast.getTextOfLatestToast());
		// Toasting a string resource id shows its text, with the short duration.
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void assertDialogKeepsEachAnswer()
	{
		int[][] aiButtonAnswers = { { DialogInterface.BUTTON_NEGATIVE, 1 }, { DialogInterface.BUTTON_NEUTRAL, 2 }, { DialogInterface.BUTTON_POSITIVE, 3 } };
		for (int[] aiButtonAnswer : aiButtonAnswers)
		{
			Asura.requestAssertResponse("Health below zero", "iHealth >= 0", "../../src/Player.cpp", 42, true);
			// 999 is read while the dialog is open; the answer replaces it: negative gives 1,
			// neutral 2, positive 3.
			assertEquals(999, Asura.getAssertResponse());
			AlertDialog xDialog = shown();
			// Leading "../" parts of the file path are dropped from the message.
			assertEquals("Condition: iHealth >= 0\nFile: src/Player.cpp\nLine: 42", shadowOf(xDialog).getMessage());
			click(xDialog, aiButtonAnswer[0]);
			assertEquals(aiButtonAnswer[1], Asura.getAssertResponse());
		}

		Asura.requestAssertResponse("Health below zero", "iHealth >= 0", "Player.cpp", 42, false);
		AlertDialog xDialog = shown();
		// With the last argument false the positive button is not shown, and cancelling the dialog
		// answers 0.
		assertFalse(xDialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
		xDialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, Asura.getAssertResponse());
	}
}
