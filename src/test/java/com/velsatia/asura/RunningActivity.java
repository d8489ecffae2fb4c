package com.velsatia.asura;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The main activity, started as Android starts it for each test and stopped after it, unless the
 * test finished it.
 */
public class RunningActivity extends ExternalResource
{
	public ActivityController<AsuraActivity> m_xController;

	@Override
	protected void before()
	{
		m_xController = Robolectric.buildActivity(AsuraActivity.class).setup();
	}

	@Override
	protected void after()
	{
		AsuraActivity xActivity = m_xController.get();
		if (!xActivity.isDestroyed() && !xActivity.isFinishing())
		{
			m_xController.pause().stop().destroy();
		}
	}

	public AsuraActivity get()
	{
		return m_xController.get();
	}
}
