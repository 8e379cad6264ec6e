/*
 * Reads a file of named entries into memory and, separately, parses a dictionary header buffer
 * into a string table. load fills m_Book with titles, sizes and raw bytes. findEntry or
 * findEntryIgnoreCase then decodes the matched entry in place with m_Key through
 * XorCipher.decodeInPlace and sets its loaded flag. getData and getSize return an entry's bytes
 * and length by that index. getText returns the first ".ebk" or ".ksx" entry as text, and
 * parseHeader fills strings without touching m_Book.
 */
package com.belritra.xmlreader;

import app.store.XorCipher;
import java.io.ByteArrayInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class DictionaryReader {
	public ArrayList<BookData> m_Book;
	public String m_Key;

	public DictionaryReader(String a_Key) {
		m_Key = a_Key;
		m_Book = new ArrayList<BookData>();
	}

	/**
	 * Returns the index of the first entry whose title contains the argument, or -1 if none does.
	 * A match that is not yet loaded is decoded and the loop breaks, so i keeps the match. The
	 * loaded flag keeps a later lookup from decoding the same bytes a second time.
	 */
	public int findEntry(String a_Index) {
		int i;
		for (i = 0; i < m_Book.size(); i++) {
			BookData b = m_Book.get(i);
			if (b.title.contains(a_Index)) {
				if (b.loaded)
					return i;

				b.loaded = true;
				XorCipher.decodeInPlace(b.data, b.pageCount, m_Key.getBytes(),
						40);
				break;
			}
		}
		if (i == m_Book.size())
			return -1;
		else
			return i;
	}

	public byte[] getData(int a_Index) {
		return m_Book.get(a_Index).data;
	}

	public int getSize(int a_Index) {
		return m_Book.get(a_Index).pageCount;
	}

	/**
	 * Same as findEntry, but the whole title must match ignoring case: "A.EBK" matches "a.ebk",
	 * while "x/a.ebk" does not.
	 */
	public int findEntryIgnoreCase(String a_Index) {
		int i;
		for (i = 0; i < m_Book.size(); i++) {
			BookData b = m_Book.get(i);
			if (b.title.compareToIgnoreCase(a_Index) == 0) {
				if (b.loaded)
					return i;

				b.loaded = true;
				XorCipher.decodeInPlace(b.data, b.pageCount, m_Key.getBytes(),
						40);
				break;
			}
		}
		if (i == m_Book.size())
			return -1;
		else
			return i;
	}

	public String getText() {
		for(int i=0;i<m_Book.size();i++){
			BookData b=m_Book.get(i);
			
			// findEntry(".ebk") decodes this very entry, because the loop stops at the first title
			// containing either extension. If building the string throws, the loop goes on to
			// later entries.
			if(b.title.contains(".ebk")){
				if(!b.loaded)
					findEntry(".ebk");
				try {
					return new String(b.data,"x-windows-949");
				} catch (Exception e) {

				}
			}
			else if(b.title.contains(".ksx")){
				if(!b.loaded)
					findEntry(".ksx");

				try {
					return new String(b.data,"utf-16");
				} catch (Exception e) {
				}
			}	
		}
		
		return "";
	}

	/**
	 * The layout is a little-endian entry count at offset 25, then count headers, then every body
	 * in header order. Each header is a one-byte title length, the title bytes and a 4-byte size.
	 * Entries are appended to any already in m_Book.
	 */
	public void load(String a_Title) {
		try {
			RandomAccessFile file = new RandomAccessFile(a_Title, "r");
			int count;
			byte[] buffer = new byte[4];
			byte[] temp = new byte[1];

			// read count
			file.seek(25);
			file.read(buffer);
			count = XorCipher.readLittleEndianInt(buffer);
			if (count < 0 || count > file.length() - file.getFilePointer()) {
				file.close();
				return;
			}

			// read Book Data
			for (int i = 0; i < count; i++) {
				BookData b = new BookData();

				file.read(temp);
				// Masking makes the length unsigned, so a byte of 0x80 gives 128 rather than -128.
				byte[] tempTitle = new byte[temp[0] & 0x00ff];
				file.read(tempTitle);
				b.title= new String(tempTitle,"x-windows-949");

				file.read(buffer);
				b.pageCount= XorCipher.readLittleEndianInt(buffer);
				if (b.pageCount < 0
						|| b.pageCount > file.length() - file.getFilePointer()) {
					m_Book.clear();
					file.close();
					return;
				}

				// If a later header fails its check, the entries already added are removed again.
				m_Book.add(b);
			}

			// read data
			for (int i = 0; i < count; i++) {
				BookData b = m_Book.get(i);

				b.data = new byte[b.pageCount];
				file.read(b.data);
			}

			file.close();
		} catch (Exception e) {
			m_Book.clear();
		}
	}

	/**
	 * Version 1.0 uses 12-byte entry records and 1.1 uses 20-byte ones. For example, three entries
	 * in version 1.1 skip 60 bytes plus two bytes per page-table slot. Any other version returns
	 * false.
	 */
	public boolean parseHeader(byte[] a_Header) {
		int align;
		int entryCount;
		int wordCount;
		int strCount;
		int pageTableSize;
		byte[] b = new byte[4];
		byte[] versionMajor = new byte[4];
		byte[] versionMinor = new byte[4];
		ByteArrayInputStream in = new ByteArrayInputStream(a_Header);

		in.skip(2);
		in.read(versionMajor, 0, 4);
		in.read(versionMinor, 0, 4);
		int major = XorCipher.readLittleEndianInt(versionMajor);
		int minor = XorCipher.readLittleEndianInt(versionMinor);
		if ((major == 1) &&(minor == 0))
			align = 1;
		else if ((major== 1) && (minor == 1))
			align = 2;
		else
			return false;

		in.skip(8);

		// read entry count
		in.read(b, 0, 4);
		entryCount = XorCipher.readLittleEndianInt(b);

		// read word count
		in.read(b, 0, 4);
		wordCount = XorCipher.readLittleEndianInt(b);

		// read str count
		in.read(b, 0, 4);
		strCount = XorCipher.readLittleEndianInt(b);

		in.skip(16);

		// get page table size
		in.read(b, 0, 4);
		pageTableSize = XorCipher.readLittleEndianInt(b);

		in.skip(4);

		// skip entry table
		if (entryCount > 100000000)
			return false;

		if (wordCount > 100000000)
			return false;

		if (strCount > 100000000)
			return false;

		if (pageTableSize > 100000000)
			return false;

		int entryByteSize = entryCount * 12;
		if (align == 2)
			entryByteSize = entryCount * 20;

		in.skip((pageTableSize * 2) + entryByteSize);

		// skip word table
		for (int i = 0; i < wordCount; i++) {
			// Each word record is 20 bytes, with its length in the middle four, followed by length
			// × 2 bytes of characters.
			in.skip(8);
			in.read(b, 0, 4);

			int strSize = XorCipher.readLittleEndianInt(b);

			in.skip(8);
			strSize = strSize * 2;
			in.skip(strSize);
		}

		// read str table
		if (strCount < 0 || strCount > in.available() / 20)
			return false;

		if (strCount > 0) {
			int strSize;
			strings = new String[strCount];
			for (int i = 0; i < strCount; i++) {
				in.read(b, 0, 4);
				strSize = XorCipher.readLittleEndianInt(b);
				in.skip(12);
				in.read(b, 0, 4);
				// Only type byte 8 carries UTF-16LE text. Every other type yields "".
				if (b[0] == 8) {
					if (strSize < 0 || strSize > in.available() / 2)
						return false;
					strSize = strSize * 2;
					byte[] meaning = new byte[strSize];
					in.read(meaning, 0, strSize);
					try {
						strings[i] = new String(meaning, "UTF-16LE");
					} catch (Exception e) {
					}
				} else {
					strings[i] = "";
				}
			}
		}

		return true;
	}

	/**
	 * Stays null unless parseHeader reads a positive string count.
	 */
	public String[] strings;
}
