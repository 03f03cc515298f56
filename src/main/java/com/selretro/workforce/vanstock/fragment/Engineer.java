/*
 * Describes one engineer's van, with position, distance, phone and stock level, and converts lists
 * of engineers to and from JSON byte arrays. Both conversions return an empty array or an empty
 * list when Jackson fails. Two engineers are equal, and hash alike, by assetId alone, while
 * sorting orders them by distance, so equality and ordering use different fields.
 */
package com.selretro.workforce.vanstock.fragment;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Engineer implements Comparable< Engineer >{
	
	public class Position {
		public double latitude;
		public double longitude;
	}
	
	public String assetId;
	public boolean isActive;
	public String assetName;
	@JsonProperty(required=false)
	public String engName;
	public Position position = new Position();
	public String location;
	/**
	 * These initial values (0 distance, empty phone, zero stock) remain when the JSON omits the
	 * field.
	 */
	public Double distance = 0D;
	@JsonProperty(required=false) 
	public String phoneNo = "";
    @JsonProperty(required=false)
	public Integer stockLevel = 0;


	/**
	 * Converts a collection of Engineers into a JSON byte array
	 * 
	 * @param list  A list of Engineer's
	 * @return  The JSON byte array.
	 */
	public static byte[] toJson( List<Engineer> list ) {
		byte[] json = new byte[0];
        ByteArrayOutputStream baos = null;
		try {
            baos = new ByteArrayOutputStream();
			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue( baos, list );
			json = baos.toByteArray();
		} catch( Exception ex ) {
			ex.printStackTrace();
		} finally {
			try {
				if( baos != null ) baos.close();
			} catch( IOException ignore ) {}
		}
		return json;
	}
	
	
	/**
	 * Converts a JSON byte array into a List of Engineers
	 * 
	 * @param json  A json byte array.
	 * @return  The List of Engineers.
	 * 
	 */
	public static List<Engineer> getList( byte[] json ) {
		List<Engineer> list = new ArrayList<Engineer>();
		InputStream is = null;
		try {
			is = new ByteArrayInputStream( json );
			ObjectMapper mapper = new ObjectMapper();
			list = mapper.<List<Engineer>>readValue( is, mapper.getTypeFactory().constructCollectionType( List.class, Engineer.class ) );
			
		} catch( Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if( is != null ) is.close();
			} catch( IOException e ) {
			}
		}
		return list;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With assetId null the result is 31 * 1 + 0 = 31; otherwise it is 31 plus the string's
		// hash, which matches equals because that also compares only assetId.
		result = prime * result
				+ ((assetId == null) ? 0 : assetId.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Engineer))
			return false;
		Engineer other = (Engineer) obj;
		if (assetId == null) {
			if (other.assetId != null)
				return false;
		} else if (!assetId.equals(other.assetId))
			return false;
		return true;
	}




	@Override
	public int compareTo( Engineer another ) {
		// Double.compareTo gives ascending distance, so a sorted list puts the nearest engineer
		// first; a null distance read from JSON would throw here.
		return this.distance.compareTo( another.distance );
	}
}
