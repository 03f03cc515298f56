/*
 * Converts between XML bytes and Java objects with the Simple XML Persister. Every read overload
 * ends in the InputStream variant, which builds a Persister from an AnnotationStrategy and a
 * RegistryMatcher, using getMatcher's default bindings for byte arrays and both date types when
 * none is given. Writing serializes into an in-memory buffer and returns its bytes, and the
 * one-argument toXML uses the default bindings too.
 */
package com.selretro.workforce.entities.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;

public class XMLMarshaller {
	
	public static<T> T loadFromXML(String xml, Class<T> clazz) throws Exception {
	    // getBytes uses the platform default charset, so the bytes parsed depend on the device
	    // encoding.
	    return loadFromXML(xml.getBytes(), clazz, null);
	}

	public static<T> T loadFromXML(String xml, Class<T> clazz, RegistryMatcher matcher) throws Exception {
	    return loadFromXML(xml.getBytes(), clazz, matcher);
	}

	public static<T> T loadFromXML(byte[] xml, Class<T> clazz) throws Exception {
	    return loadFromXML(xml, clazz, null);
	}

	public static<T> T loadFromXML(byte[] xml, Class<T> clazz, RegistryMatcher matcher) throws Exception {
		InputStream stream = null;
	    try
	    {
	        stream = new ByteArrayInputStream(xml);
	        return loadFromXML(stream, clazz, matcher);
	    }
	    finally
	    {
	        // If the stream was never opened it is still null here; the empty catch absorbs that
	        // NullPointerException as well as close failures, so the exception from the try block
	        // is the one that propagates.
	        try { stream.close(); } catch(Exception ex) {}
	    }
	}

	public static<T> T loadFromXML(File file, Class<T> clazz) throws Exception {
		InputStream stream = null;
	    try
	    {
	        stream = new FileInputStream(file);
	        return loadFromXML(stream, clazz);
	    }
	    finally
	    {
	        try { stream.close(); } catch(Exception ex) {}
	    }
	}

	/**
	 * Builds a new matcher on each call, so binding more types on the result does not affect other
	 * callers.
	 */
	protected static RegistryMatcher getMatcher() {
	    RegistryMatcher matcher = new RegistryMatcher();
	    matcher.bind(byte[].class, BtyeArrayAdapter.class);
	    matcher.bind(Date.class, DateAdapter.class);
	    matcher.bind(java.sql.Date.class, SqlDateAdapter.class);
	    return matcher;
	}

	public static<T> T loadFromXML(InputStream stream, Class<T> clazz) throws Exception {
	    return loadFromXML(stream, clazz, null);
	}

	public static<T> T loadFromXML(InputStream stream, Class<T> clazz, RegistryMatcher matcher) throws Exception {
		if (matcher == null)
	        matcher = getMatcher();
   		// AnnotationStrategy makes converter annotations on the target classes take effect while
   		// reading.
   		AnnotationStrategy str =  new AnnotationStrategy();
   		Persister p = new Persister(str, matcher);
   		
	    return p.read(clazz, stream);
	}

	public static byte[] toXML(Object obj, RegistryMatcher matcher) throws Exception {
		return toXML(new Persister(matcher), obj);
	}

	public static byte[] toXML(Object obj) throws Exception {
	    return toXML(obj, getMatcher());
	}

	public static byte[] toXML(Serializer p, Object obj) throws Exception {
		ByteArrayOutputStream stream = null;
	    try
	    {
	        stream = new ByteArrayOutputStream();
	        p.write(obj, stream);
	        return stream.toByteArray();
	    }
	    finally
	    {
	        try { stream.close(); } catch(Exception ex) {}
	    }
	}

}
