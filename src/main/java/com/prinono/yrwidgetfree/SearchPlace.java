/*
 * Plain holder for one place search result, with all five values set once by the constructor.
 */
package com.prinono.yrwidgetfree;

public class SearchPlace {	
	public String Name;
	public String Type;
	public String Location;
	public String Country;
	public String href;
	
	public SearchPlace(String name, String type, String location, String country, String href){
		Name = name;
		Type = type;
		Location = location;
		Country = country;
		this.href = href;
	}
}
