/*
 * Java side of JNI string tests: fixed UTF-8 and Unicode test strings are passed to native checks,
 * and a string returned from native is compared with the expected constant. The public
 * `test*String` methods compare any given string with the two constants and return true only on an
 * exact match.
 */
package com.velsatia.asura.unittests;

public class AsuraJNIUnitTest {
	
	private static final String xTEST_UTF8_STRING  = "Asura_Android_JNI_String Unit Test (UTF-8)";
	private static final String xTEST_UNICODE_STRING  = "Asura_Android_JNI_String Unit Test (Unicode)";
	
	
	private static String getTestJavaString()
	{
		return xTEST_UTF8_STRING;
	}
	
	private static String getTestUnicodeJavaString()
	{
		return xTEST_UNICODE_STRING;
	}
	
    private static native boolean testJavaUnicodeStringNative(String str);
    private static native boolean testJavaUTF8StringNative(String str);
    public static native String testReturnedJavaStringNative();

    public static boolean testUTF8String(String str)
    {
    	// `compareTo` returns 0 only for identical character sequences, so this is an exact,
    	// case-sensitive match; a null `str` throws `NullPointerException`.
    	return str.compareTo(xTEST_UTF8_STRING) == 0;
    }

    public static boolean testUnicodeCharString(String str)
    {
    	return str.compareTo(xTEST_UNICODE_STRING) == 0;
    }
    
    public static boolean testJavaUnicodeString()
    {
		return testJavaUnicodeStringNative(xTEST_UNICODE_STRING);
    }    
    
    public static boolean testJavaUTF8String()
    {
		return testJavaUTF8StringNative(xTEST_UTF8_STRING);
    }    
    
    public static boolean testReturnedNativeJavaString()
    {
		String testStr =  testReturnedJavaStringNative();
		// The native result is checked against the Unicode constant, not the UTF-8 one; a null
		// result would throw `NullPointerException`.
		return testStr.compareTo(xTEST_UNICODE_STRING) == 0;
    }    
}
