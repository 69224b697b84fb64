package com.quameria.swiper.utils;

public class JNIUtil {

	public native String sayHello();
	
	public native boolean creatFile(String fileName, long fileSize);

	public JNIUtil() {
		// Every instance calls this; loading the same library again in one class loader has no
		// effect.
		System.loadLibrary("JNIControl");
	}
}
