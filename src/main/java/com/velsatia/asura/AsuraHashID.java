/*
 * Wraps an int hash used as an identifier. Strings are hashed by the native getHashID, and
 * hashCode returns the stored value, so equal IDs share a hash bucket in hash maps.
 */
package com.velsatia.asura;

public class AsuraHashID 
{
	public static final int HASH_ID_UNSET = 0;
	private int m_iHash				= HASH_ID_UNSET;
	
	public AsuraHashID() {  }
	/**
	 * A null Integer gives HASH_ID_UNSET.
	 */
	public AsuraHashID(Integer xValue) { m_iHash = (xValue == null) ? HASH_ID_UNSET : xValue.intValue(); }
	public AsuraHashID(String xValue) { m_iHash = getHashID(xValue); }
	public AsuraHashID(AsuraHashID xOther) { m_iHash = xOther.m_iHash; }
	
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
	@Override
	public int hashCode()
	{	
		return(m_iHash);
	}
	
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
	@Override
	public boolean equals(Object xOther)
	{
		boolean 	bResult 	= false;
		// Starting one above m_iHash makes any type other than the three below compare unequal.
		// For m_iHash equal to MAX_VALUE, the sum wraps to MIN_VALUE, which still differs.
		int			iOtherHash	= m_iHash + 1;
		
		// An ID holding 42 equals another AsuraHashID holding 42, Integer 42 and the String "42",
		// but not Long 42.
		if (xOther instanceof AsuraHashID)
			iOtherHash = ((AsuraHashID)xOther).m_iHash;
		else if (xOther instanceof String)
		{
			// A string that is not a decimal number, such as a plain name, never matches.
			try { iOtherHash = Integer.parseInt((String)xOther); } catch (NumberFormatException e) { }
		}
		else if (xOther instanceof Integer)
			iOtherHash = ((Integer)xOther).intValue();
				
		bResult = (m_iHash == iOtherHash);
		
		return(bResult);
	}
	
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
	@Override
	public String toString()
	{
		return(Integer.toString(m_iHash));
	}
	
	public int getHash() { return(m_iHash); }
	
	public boolean isUnset() { return(m_iHash == HASH_ID_UNSET); }
	
		
	public String toHexString() { return(Integer.toHexString(m_iHash)); }
	
	/* ------------------------------------------------------------------- */
	/* ------------------------------------------------------------------- */
	private static native int getHashID(String xToHash);
}
