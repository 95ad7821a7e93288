/*
 * Detects Windows from os.name, and frees a direct buffer's native memory at once by invoking the
 * sun.misc.Cleaner clean method found by reflection.
 */
package com.fennerix.vsync.client;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class NioUtil {
	static final boolean IS_WINDOWS;
	private static Method cleanMethod;
	
	static {
		String osName = System.getProperty("os.name");
		IS_WINDOWS = osName != null && osName.startsWith("Windows");
		
		try {
			// Fails silently on runtimes without that class, leaving cleanMethod null so that
			// closeDirectBuffer does nothing.
			cleanMethod = Class.forName("sun.misc.Cleaner").getMethod("clean");
			cleanMethod.setAccessible(true);
		} catch (Exception e) {
		}
	}
	
	public static void closeDirectBuffer(ByteBuffer cb) {
	    if(cleanMethod == null) 
	    	return;
	    if(!cb.isDirect()) 
	    	return;
	    try {
		    Method cleaner = cb.getClass().getMethod("cleaner");
		    cleaner.setAccessible(true);
		    cleanMethod.invoke(cleaner.invoke(cb));
	    } catch(Exception e) {}
	    cb = null;
	}
}
