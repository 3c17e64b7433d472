/*
 * One ebook entry: identity, type, display metadata, and per-format links with sizes for PDF, EPUB
 * and MOBI. A Book can be duplicated with the copy constructor or sent through a Parcel. Both
 * paths move the same 19 fields, so any new field must be added to the copy constructor,
 * writeToParcel and Book(Parcel) together.
 */
package com.dalredex.hipertensbook.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Book implements Parcelable{
	public static final int OWNED_NO = 0;
	public static final int OWNED_YES = 1;
	
	public static final int TYPE_BOOK = 0;
	public static final int TYPE_FRAGM = 1;
	public static final int TYPE_PREPARING = 2;
	public static final int TYPE_ARCH = 3;
	
	
	public String id = "";
	/**
	 * Unless a source sets it, a book counts as TYPE_ARCH.
	 */
	public int type = TYPE_ARCH;

	public String title = "", cover = "";
	public long time = 0;
	public long act = 0;
	
	public String author = "", isbn = "", pub = "", year = "", desc = "";	
	
	public String pdf = "";
	public int pdf_size = -1;									//aby unieznaczyć to, że nie załadowano informacji na temat rozmiaru
	
	public String epub = "";
	public int epub_size = -1;
	
	public String mobi = "";
	public int mobi_size = -1;
	
	/**
	 * Content.getOwnedStatus adds this field up, so it must stay OWNED_NO (0) or OWNED_YES (1) for
	 * the counts to be right.
	 */
	public int owned = OWNED_YES;

	public String ad_logo = "";

	public Book(){};	
	/**
	 * Field-by-field copy; the copied Strings are immutable, so later assignments on either Book
	 * leave the other unchanged.
	 */
	public Book(Book b) {
		this();
		this.id = b.id;
		this.type = b.type;
		this.title = b.title; 
		this.cover = b.cover;
		this.time = b.time;
		this.act = b.act;
		this.author = b.author;
		this.isbn = b.isbn;
		this.pub = b.pub;
		this.year = b.year;
		this.desc = b.desc;
		this.pdf = b.pdf;
		this.pdf_size = b.pdf_size;
		this.epub = b.epub;
		this.epub_size = b.epub_size;
		this.mobi = b.mobi;
		this.mobi_size = b.mobi_size;
		this.owned = b.owned;
		this.ad_logo = b.ad_logo;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is the parcel format: Book(Parcel) reads the same fields with the same
		// types in the same order, and moving one on either side shifts every later field.
		dest.writeString(this.id);
		dest.writeInt(this.type);
		dest.writeString(this.title); 
		dest.writeString(this.cover);
		dest.writeLong(this.time);
		dest.writeLong(this.act);
		dest.writeString(this.author);
		dest.writeString(this.isbn);
		dest.writeString(this.pub);
		dest.writeString(this.year);
		dest.writeString(this.desc);
		dest.writeString(this.pdf);
		dest.writeInt(this.pdf_size);
		dest.writeString(this.epub);
		dest.writeInt(this.epub_size);
		dest.writeString(this.mobi);
		dest.writeInt(this.mobi_size);
		dest.writeInt(this.owned);
		dest.writeString(this.ad_logo);
	}
	
	public Book(Parcel in){
		this();
		this.id = in.readString();
		this.type = in.readInt();
		this.title = in.readString(); 
		this.cover = in.readString();
		this.time = in.readLong();
		this.act = in.readLong();
		this.author = in.readString();
		this.isbn = in.readString();
		this.pub = in.readString();
		this.year = in.readString();
		this.desc = in.readString();
		this.pdf = in.readString();
		this.pdf_size = in.readInt();
		this.epub = in.readString();
		this.epub_size = in.readInt();
		this.mobi = in.readString();
		this.mobi_size = in.readInt();
		this.owned = in.readInt();
		this.ad_logo = in.readString();
	}
		
	/**
	 * Needed for the Parcel reads of Book lists in Shelf(Parcel) to rebuild each entry.
	 */
	public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
        public Book createFromParcel(Parcel in) {
            return new Book(in);
        }

        public Book[] newArray(int size) {
            return new Book[size];
        }
    };
}
