/*
 * A server answer: a status string plus shelves, each holding Books. Lookups walk the shelves and
 * their books in list order, and the first id match wins. getBook returns the stored Book itself,
 * while getBookWithAd returns a copy together with its shelf's logos. The other helpers gather
 * image URLs, ids of books being prepared, and an ownership summary. Parceling writes the status
 * and the shelf list, and Shelf and Book parcel themselves in turn.
 */
package com.dalredex.hipertensbook.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.util.ArrayList;

public class Content implements Parcelable{
	public static final String STATUS_VOUCHER_WAIT  = "v_wait";
	public static final String STATUS_VOUCHER_ERROR = "v_error";
	public static final String STATUS_VOUCHER_EXPIRED = "v_expired";
	public static final String STATUS_VOUCHER_OWNED = "v_owned";
	public static final String STATUS_VOUCHER_USED = "v_used";
	public static final String STATUS_VOUCHER_SELF_USED = "v_self_used";	
	public static final String STATUS_REG_PARAMS_ERR = "e_parameters";
	public static final String STATUS_REG_ACC_EXISTS = "e_registration";
	public static final String STATUS_REG_EMAIL_ERR = "e_email";
	public static final String STATUS_REG_NAME_ERR = "e_name";
	public static final String STATUS_REG_SURNAME_ERR = "e_surname";
	public static final String STATUS_REG_PWZ_ERR = "e_pwz";
	public static final String STATUS_REG_PASS_ERR = "e_pass";
	public static final String STATUS_OLD_APP = "oldApp";
	public static final String STATUS_OK = "ok";
	public static final String STATUS_NO = "no";
	
	/**
	 * status is compared against the STATUS_* constants, for example STATUS_OK in WelcomeFragment.
	 */
	public String status = "", auth = "";
	public ArrayList<Shelf> shelfs = new ArrayList<Shelf>();
	
	public static final int OWNED_STATUS_NO = 0;
	public static final int OWNED_STATUS_PART = 1;
	public static final int OWNED_STATUS_ALL = 2;
	
	/**
	 * A non-static inner class, so each instance keeps a reference to the Content that created it.
	 */
	public class BookWithAd{
		public Book b = null;
		public String logo = "";
		public String ad_logo = "";
	}
	
	/**
	 * Returns null when no book matches; the returned Book is a copy, so editing it leaves this
	 * Content unchanged.
	 */
	public BookWithAd getBookWithAd(String id){
		BookWithAd bwa = null;
		for(Shelf s : shelfs){
			for(Book b : s.books){
				if(b != null && b.id != null && b.id.equals(id)){
					bwa = new BookWithAd();
					bwa.b = new Book(b);
					bwa.logo = s.logo;
					bwa.ad_logo = s.ad_logo;
					return bwa;
				}
			}
		}
		return bwa;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Counts all books and sums their owned flags, for example 3 books with 2 owned gives 2 of 3,
	 * which is OWNED_STATUS_PART.
	 */
	public int getOwnedStatus(){
		int allNum = 0, ownedNum = 0;
		for(Shelf s : shelfs){
			for(Book b : s.books){
				allNum ++;
				ownedNum += b.owned;
			}
		}
		// Equal counts give OWNED_STATUS_ALL, which includes a Content with no books (0 == 0).
		return allNum == ownedNum ? OWNED_STATUS_ALL : (ownedNum > 0 ? OWNED_STATUS_PART : OWNED_STATUS_NO);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.status);
		// Content(Parcel) must read back exactly this pair, status first and then the list.
		dest.writeList(this.shelfs);
	}
	
	public Content(){}
	/**
	 * The copy shares the same shelf list object, so adding or removing shelves through either
	 * Content shows in both.
	 */
	public Content(Content b) {
		this.status = b.status;
		this.shelfs = b.shelfs;
	}
	
	/**
	 * Returns the stored instance rather than a copy, so changes to it alter this Content.
	 */
	public Book getBook(String id){
		for(Shelf s : shelfs){
			for(Book b : s.books){
				if(b != null && b.id != null && b.id.equals(id))
					return b;
			}
		}
		return null;
	}
	
	public Content(Parcel in){
		this();
		this.status = in.readString();
		this.shelfs = new ArrayList<Shelf>();
		// The class loader lets readList find Shelf and Book when it rebuilds the entries.
		in.readList(this.shelfs, getClass().getClassLoader());
	}
	
	/**
	 * Order is each shelf's logo and ad_logo, then each of its books' cover and ad_logo. Null
	 * values and strings URLUtil.isValidUrl rejects are skipped, and duplicates are kept.
	 */
	public ArrayList<String> getImageLinks(){
		ArrayList<String> links = new ArrayList<String>();
		for(Shelf s : shelfs){
			if(s.logo != null && URLUtil.isValidUrl(s.logo))
				links.add(s.logo);
			if(s.ad_logo != null && URLUtil.isValidUrl(s.ad_logo))
				links.add(s.ad_logo);
			for(Book b : s.books){
				if(b.cover != null && URLUtil.isValidUrl(b.cover))
					links.add(b.cover);
				if(b.ad_logo != null && URLUtil.isValidUrl(b.ad_logo))
					links.add(b.ad_logo);
			}
		}
		return links;
	}
	
	/**
	 * Collects ids of TYPE_PREPARING books in shelf order, skipping null entries.
	 */
	public ArrayList<String> getTypePreparingBooks(){
		ArrayList<String> ids = new ArrayList<String>();
		for(Shelf s : shelfs)
			for(Book b : s.books)
				if(b != null && b.type == Book.TYPE_PREPARING)
					ids.add(b.id);
		return ids;
	}
	
	/**
	 * Matches on id like getBook, but returns only whether a match exists.
	 */
	public boolean containsBookId(String id){
		for(Shelf s : shelfs){
			for(Book b : s.books){
				if(b != null && b.id.equals(id)){
					return true;
				}
			}
		}
		return false;
	}
	
	public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>() {
        public Content createFromParcel(Parcel in) {
            return new Content(in);
        }

        public Content[] newArray(int size) {
            return new Content[size];
        }
    };
}
