/*
 * Serializable holder for an alarm's title, text, group text and channel ID, set and read through
 * plain accessors.
 */
package com.velsatia.asura;

import java.io.Serializable;

public class AsuraAlarmProperties implements Serializable
{
	private static final long serialVersionUID = 9110398446949378914L;

	public String getTitle ()
	{
		return m_xTitle;
	}

	public String getText ()
	{
		return m_xText;
	}

	public String getGroupText ()
	{
		return m_xGroupText;
	}

	public String getChannelID ()
	{
		return m_xChannelID;
	}

	public void setTitle (String xTitle)
	{
		m_xTitle = xTitle;
	}

	public void setText (String xText)
	{
		m_xText = xText;
	}

	public void setGroupText (String xGroupText)
	{
		m_xGroupText = xGroupText;
	}

	public void setChannelID (String xChannelID)
	{
		m_xChannelID = xChannelID;
	}

	private String m_xTitle;
	private String m_xText;
	private String m_xGroupText;
	/**
	 * Channel ID starts as an empty string, while the other fields start as null.
	 */
	private String m_xChannelID = "";
}
