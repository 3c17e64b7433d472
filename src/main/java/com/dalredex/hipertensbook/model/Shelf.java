/*
 * One shelf: its id, type, logo images and the list of Books it holds. It parcels itself, with
 * Book entries written through writeList. Two helpers scan the books: one finds the alphabetically
 * first title, the other the largest time value.
 */
package com.dalredex.hipertensbook.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Shelf implements Parcelable{
	
	public static final String TYPE_BOOK = "book";
	public static final String TYPE_CORP = "corp";
	public static final String TYPE_IKAMED = "ikamed";
	
	public int id = -1;
	public String logo = "";
	public String ad_logo = "";
	/**
	 * Unless a source sets it, a shelf counts as TYPE_IKAMED.
	 */
	public String type = TYPE_IKAMED;

	public ArrayList<Book> books = new ArrayList<Book>();
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.logo);
		dest.writeString(this.ad_logo);
		dest.writeString(this.type);
		dest.writeList(this.books);
	}
	
	public String getFirstTitle(){
		// Starts at "zzz" and keeps any title that sorts lower ignoring case, for example "Beta"
		// then "alpha" gives "alpha". An empty shelf returns "zzz", and a title sorting at or
		// after "zzz" is never picked.
		String title = "zzz";
		for(Book b : books)
			if(b != null && title.compareToIgnoreCase(b.title) > 0)
				title = b.title;
		return title;
	}
	
	public long getFirstTime(){
		// Despite the name, this returns the largest time; an empty shelf or one with no positive
		// time returns 0.
		long time = 0;
		for(Book b : books)
			if(b != null && b.time > time)
				time = b.time;
		return time;
	}
	
	public Shelf(){}
	/**
	 * The copy shares the same books list, so changes to the list through either Shelf show in
	 * both.
	 */
	public Shelf(Shelf b) {
		this.id = b.id;
		this.logo = b.logo;
		this.ad_logo = b.ad_logo;
		this.type = b.type;
		this.books = b.books;
	}
	
	public Shelf(Parcel in){
		this();
		this.id = in.readInt();
		this.logo = in.readString();
		this.ad_logo = in.readString();
		this.type = in.readString();
		this.books = new ArrayList<Book>();
		// Reads back exactly what writeToParcel wrote, in the same order.
		in.readList(this.books, getClass().getClassLoader());
	}
		
	public static final Parcelable.Creator<Shelf> CREATOR = new Parcelable.Creator<Shelf>() {
        public Shelf createFromParcel(Parcel in) {
            return new Shelf(in);
        }
  
        public Shelf[] newArray(int size) {
            return new Shelf[size];
        }
    };
}
