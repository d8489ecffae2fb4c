package com.velsatia.asura;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Captures System.out during a test, where the engine stand-in prints "[engine] name(args)".
 */
public class EngineOutput extends ExternalResource
{
	private final ByteArrayOutputStream m_xBuffer = new ByteArrayOutputStream();
	private PrintStream m_xOriginal;

	@Override
	protected void before()
	{
		m_xOriginal = System.out;
		System.setOut(new PrintStream(m_xBuffer, true));
	}

	@Override
	protected void after()
	{
		System.setOut(m_xOriginal);
	}

	/** Everything printed since the last clear. */
	public String text()
	{
		return m_xBuffer.toString();
	}

	public boolean has(String xCall)
	{
		return text().contains("[engine] " + xCall);
	}

	/** Fails, showing what the engine was given, unless it was given xCall. */
	public void expect(String xCall)
	{
		if (!has(xCall))
		{
			throw new AssertionError("no [engine] " + xCall + " in:\n" + text());
		}
	}

	public void clear()
	{
		m_xBuffer.reset();
	}
}
