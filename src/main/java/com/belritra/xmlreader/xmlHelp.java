package com.belritra.xmlreader;

import com.belritra.appclub.appClubReaderGuideBook;

/**
 * Reader help (request 109 from the reader's help menu, and the more screen): the reader guide
 * screen.
 */
public class xmlHelp extends appClubReaderGuideBook {
}
