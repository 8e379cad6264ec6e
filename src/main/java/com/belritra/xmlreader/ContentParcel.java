/*
 * Hands a BookContent between components through Parcelable without serializing it: the
 * constructor stores the content in static fields, writeToParcel writes nothing, and unparceling
 * returns the last created instance.
 */
package com.belritra.xmlreader;

import android.os.Parcel;
import android.os.Parcelable;

public class ContentParcel implements Parcelable
{	
	/**
	 * Shared by every instance, so a new ContentParcel replaces the content that all existing ones
	 * return.
	 */
	private static BookContent sharedContent;				
	
	static ContentParcel lastCreated; // static variable which stores the last created ContentParcel instance
	
    public static final Parcelable.Creator<ContentParcel> CREATOR = new Parcelable.Creator<ContentParcel>()
    {
		@Override
		public ContentParcel createFromParcel(Parcel parcel) 
		{
			// returns the last Parcel instance
		    return ContentParcel.lastCreated;
		}

		@Override
		public ContentParcel[] newArray(int size) 
		{
			return new ContentParcel[size];
		}
    };
		
	public ContentParcel(BookContent content)
	{		
		sharedContent = content;
		lastCreated = this;
	}
	
	public BookContent getContent()
	{
		return sharedContent;
	}
	
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
    	// Nothing to write
    }
}
