/*
 * Holds a category's name with an optional image value and surname; each constructor sets more
 * fields than the last, unset ones stay null or zero, and getters return them.
 */
package net.welnetix.core.v1.commons.model;

public class Category 
{
	private String mName;
	private int mCount;
	private String mSurname;
	private int mImage;

	public Category(String name)
	{
		mName = name;
	}
	
	public Category(String name, int image)
	{
		mName = name;
		mImage = image;
	}

	public Category(String name, int image, String surname) 
	{
		mName = name;
		mImage = image;
		mSurname = surname;
	}

	public String getName() 
	{
		return mName;
	}

	public String getSurname() 
	{
		return mSurname;
	}

	public int getImage() 
	{
		return mImage;
	}
}
