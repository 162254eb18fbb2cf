/*
 * Static readers for JSONObject values that return a default instead of throwing when the key is
 * missing or the value cannot be converted.
 */
package org.cydeto.data;

import org.json.JSONObject;

public class JSONutils {

	public static String getJSONString(JSONObject o, String name) {
		return getJSONString(o, name, "");
	}
	
	/**
	 * The literal string "null", which is also how a JSON null reads, becomes defaultval. A
	 * missing key yields "" rather than defaultval.
	 */
	public static String getJSONString(JSONObject o, String name, String defaultval) {
		String s = "";
		try	{
			s = o.getString(name);
		} catch (Exception ex){
			}
		if (s.equals("null")) {
			s= defaultval;
		}
		return s;
	}

	public static double getJSONDouble(JSONObject o, String name){
		return getJSONDouble(o, name, 0);
	}
	
	/**
	 * Every exception from the lookup is swallowed, so a bad or absent value simply returns the
	 * default; the int and boolean variants below work the same way.
	 */
	public static double getJSONDouble(JSONObject o, String name, double i_default ){
		double d=i_default;
		try
		  {
		  d = o.getDouble(name);
		  }
		catch (Exception ex)
		  {
		  }
		return d;
	}	
	
	public static int getJSONInt(JSONObject o, String name)	{
		return getJSONInt(o, name, 0);
	}
	
	public static int getJSONInt(JSONObject o, String name, int i_default)	{
		int i=i_default;
		try
		  {
		  i = o.getInt(name);
		  }
		catch (Exception ex)
		  {
		  }
		return i;
	}

	
	public static boolean getJSONBoolean(JSONObject o, String name)	{
		return getJSONBoolean(o, name, false);
	}	
	
	
	public static boolean getJSONBoolean(JSONObject o, String name, boolean b_default)	{
		boolean b=b_default;
		try
		  {
		  b = o.getBoolean(name);
		  }
		catch (Exception ex)
		  {
		  }
		return b;
	}	
	
	
}
