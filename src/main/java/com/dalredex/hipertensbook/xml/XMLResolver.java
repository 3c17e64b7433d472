/*
 * Builds a Content tree of shelves and books from a catalog XML stream as a SAX handler.
 * startElement creates a Content, Shelf or Book for the three container tags and otherwise records
 * the tag name in currVal. characters appends or parses text into the current book or content
 * according to currVal. endElement adds a new Shelf to the content, or a new Book to the current
 * shelf, built from the object just filled. Content must open before any shelf and a shelf before
 * any book, since these fields are dereferenced unchecked; read the result with getContent after
 * parsing.
 */
package com.dalredex.hipertensbook.xml;

import android.util.DisplayMetrics;
import android.webkit.URLUtil;

import com.dalredex.hipertensbook.model.Book;
import com.dalredex.hipertensbook.model.Content;
import com.dalredex.hipertensbook.model.Shelf;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XMLResolver extends DefaultHandler {
	
	// XML TAGS
	private static final String CONTENT = "content";
	private static final String SHELF = "shelf";
	private static final String BOOK = "book";
	
	private static final String TITLE = "title";
	private static final String COVER = "cover";
	private static final String COVERHD = "coverhd";
	private static final String TIME = "time";
	private static final String ACT = "act";

	
	private static final String AUTHOR = "author";
	private static final String ISBN = "isbn";
	private static final String PUB = "wydawca";
	private static final String YEAR = "year";
	private static final String DESC = "desc";
	
	private static final String AUTHORIZATION = "authorisation";
	
	private static final String PDF = "pdf";
	private static final String PDFSIZE = "pdfsize";

	private static final String EPUB = "epub";
	private static final String EPUBSIZE = "epubsize";
	
	private static final String MOBI = "mobi";
	private static final String MOBISIZE = "mobisize";
	
	// XML ATTR
	private static final String ID_ATTR = "id";
	private static final String LOGO_ATTR = "logo";
	private static final String AD_LOGO_ATTR = "adlogo";
	private static final String TYPE_ATTR = "type";
	private static final String STATUS_ATTR = "status";
	private static final String OWNED_ATTR = "owned";
	
	
	/**
	 * Objects under construction; each start tag of their kind replaces the previous one.
	 */
	Content content = null;
	Shelf shelf = null;
	Book book = null;
	
	/**
	 * Fallback shelf id counter, used only when a shelf's type attribute is not an integer, so two
	 * such shelves get ids 0 and 1.
	 */
	int id = 0;
	
	/**
	 * Name of the last non-container element opened; characters dispatches on it, and endElement
	 * clears it so text after a field closes is not added to that field.
	 */
	private String	currVal = "";
	
	private boolean highDensity = false;
	
	/**
	 * Cover URLs are collected here and resolved into book.cover only at the book's end tag.
	 */
	String cover = "";
	String coverhd = "";
	
	public XMLResolver(float screenDensity) {
		
		super();
		
		// Compared against the dpi constant DENSITY_HIGH (240), so the argument must be on that
		// dpi scale rather than the 1.0-based scale factor.
		highDensity = (screenDensity >= DisplayMetrics.DENSITY_HIGH);
		
	}
	
	public Content getContent() {
		
		return this.content;
		
	}
	
	//Event Handlers	
	@Override
	public void startDocument() {
		
	}
	
	@Override
	public void endDocument() {
			
	}
	
	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) {
		

		// Matching uses the local name and ignores qName, so the parser must be namespace-aware or
		// these names arrive empty.
		if (name.equals(CONTENT)) {
		
			this.content = new Content();
			
			this.content.status = atts.getValue(STATUS_ATTR);
			
		} else
		if (name.equals(SHELF)) {
			
			this.shelf = new Shelf();
			
			try {
				
				// A numeric type becomes the id, e.g. type="3" gives id 3; a missing or
				// non-numeric type throws and the counter is used instead.
				this.shelf.id = Integer.parseInt(atts.getValue(TYPE_ATTR));
			
			} catch (Exception e) {
				
				this.shelf.id = this.id;
				this.id ++;
			} 
			
			
			this.shelf.type = atts.getValue(TYPE_ATTR);
			
			if (this.shelf.type == null) {
				
				this.shelf.type = "ikamed";
				
			}
						
			this.shelf.logo = atts.getValue(LOGO_ATTR);
			
			if (this.shelf.logo == null) {
				
				this.shelf.logo = "";
				
			}
			
			this.shelf.ad_logo = atts.getValue(AD_LOGO_ATTR);
			
			if (this.shelf.ad_logo == null) {
				
				this.shelf.ad_logo = "";
				
			}
			
		} else
		if (name.equals(BOOK)) {
			
			this.book = new Book();
			
			this.book.id = atts.getValue(ID_ATTR);
			
			// Reset per book so a book without cover tags does not inherit the previous book's
			// covers.
			this.cover = "";
			this.coverhd = "";
			
			try {
				
				this.book.type = Integer.parseInt(atts.getValue(TYPE_ATTR));
			
			} catch (Exception e) {
				
				// A missing or non-numeric type gives an archival book; a missing owned attribute
				// gives an owned one.
				this.book.type = Book.TYPE_ARCH;
				
			} 
			
			try {
				
				this.book.owned = Integer.parseInt(atts.getValue(OWNED_ATTR));
			
			} catch (Exception e) {
				
				this.book.owned = Book.OWNED_YES;
				
			} 
			

			this.book.ad_logo = atts.getValue(AD_LOGO_ATTR);
			
			if (this.book.ad_logo == null) {
				
				this.book.ad_logo = "";
				
			}
			
			
		} else {
			
		    currVal = name;	    

		}  
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {

		// Text fields are appended because SAX may deliver one text node in several chunks;
		// numeric fields are parsed from each chunk on its own, and a non-numeric chunk gives 0.
		String value = new String(ch, start, length);
		
		if (currVal.equals(TITLE)) {
			
			this.book.title += value;
			
		} else if (currVal.equals(COVER)) {
			
			this.cover += value;
			
		} else if (currVal.equals(COVERHD)) {
			
			this.coverhd += value;
			
		} else if (currVal.equals(TIME)) {
			
			try {
				
				this.book.time = Long.parseLong(value, 10);
			
			} catch (Exception e) {
				
				this.book.time = 0;
				
			} 
			
		} else if (currVal.equals(ACT)) {
			
			try {
				
				this.book.act = Long.parseLong(value, 10);
			
			} catch (Exception e) {
				
				this.book.act = 0;
				
			} 
			
		} else if (currVal.equals(AUTHOR)) {
			
			this.book.author += value;
			
		} else if (currVal.equals(ISBN)) {
			
			this.book.isbn += value;
			
		} else if (currVal.equals(PUB)) {
			
			this.book.pub += value;
			
		} else if (currVal.equals(YEAR)) {
			
			this.book.year += value;
			
		} else if (currVal.equals(DESC)) {
			
			this.book.desc += value;
			
		} else if (currVal.equals(PDF)) {
			
			this.book.pdf += value;
			
		} else if (currVal.equals(PDFSIZE)) {
			
			try {
				
				this.book.pdf_size = Integer.parseInt(value);
			
			} catch (Exception e) {
				
				this.book.pdf_size = 0;
				
			} 
			
		} else if (currVal.equals(EPUB)) {
						
			this.book.epub += value;
			
			
		} else if (currVal.equals(EPUBSIZE)) {

			try {
				
				this.book.epub_size = Integer.parseInt(value);
			
			} catch (Exception e) {
				
				this.book.epub_size = 0;
				
			} 
			
		} else if (currVal.equals(MOBI)) {
			
			this.book.mobi += value;
			
		} else if (currVal.equals(MOBISIZE)) {

			try {
				
				this.book.mobi_size = Integer.parseInt(value);
			
			} catch (Exception e) {
				
				this.book.mobi_size = 0;
				
			} 
			
		} else if (currVal.equals(AUTHORIZATION)) {
						
			// Authorisation text belongs to the whole content, not to a book.
			this.content.auth += value;
		}
		
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)	{
	
		if (localName.equals(SHELF)) {
			
			this.content.shelfs.add(new Shelf(this.shelf));

		} else if (localName.equals(BOOK)) {
			
			// The HD cover is used only on high-density screens and when coverhd passes URLUtil's
			// URL check; e.g. an empty coverhd falls back to cover.
			if (URLUtil.isValidUrl(this.coverhd) && this.highDensity) {
				
				this.book.cover = this.coverhd;
				
			} else {
				
				this.book.cover = this.cover;
				
			}

			// The book goes to the most recently opened shelf.
			this.shelf.books.add(new Book(this.book));
			
		} else {
		    
			currVal = "";	    

		}  
	}

}
