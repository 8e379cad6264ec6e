/*
 * Parses a delimited text format into sections of name/value fields. '<' starts a section, '='
 * ends a field name, "@@" ends a field, and "@@>" or ">>" closes the section. A value that begins
 * with '"' is literal until a '"' followed by '@', so '@', '>' and '=' inside it are kept. For
 * example, <a="x@y"@@b=2@@> yields one section with a = x@y and b = 2.
 */
package app.network;

import app.store.AppUtils;

import java.util.ArrayList;

public class ResponseParser {
	public ArrayList<Section> sections = new ArrayList<ResponseParser.Section>();

	ResponseParser(String strXml) {
		if (strXml == null || strXml.length() < 1) {
			return;
		}

		// Fields are attached only once a '<' has created a section.
		Section section = null;
		String fieldName = "";
		String filedValue = "";
		boolean bSetName = false;
		boolean bLiteral = false;
		int iMax = strXml.length();

		StringBuilder strBuilder = new StringBuilder();

		for (int i = 0; iMax > i; i++) {
			char ch = strXml.charAt(i);
			switch (ch) {
			case '<':
				section = new Section();
				fieldName = "";

				bSetName = true;
				break;
			case '>':
				if (!bLiteral) {
					// A single '>' outside a literal is dropped; only ">>" closes a section.
					if (iMax > (i + 1) && strXml.charAt(i + 1) == '>') {
						this.sections.add(section);
						i++;
					}
					break;
				}
				strBuilder.append(ch);
				break;
			case '=':
				if (bSetName) {
					fieldName = strBuilder.toString();
					strBuilder = new StringBuilder();
					bSetName = false;
				} else {
					strBuilder.append(ch);
				}
				break;
			// Quote characters are never added to a value; an opening quote only counts when
			// nothing has been collected yet.
			case '"':
				if (!bSetName) {
					if (strBuilder.length() < 1) {
						bLiteral = true;
					} else if (bLiteral && iMax > (i + 1) && strXml.charAt(i + 1) == '@') {
						bLiteral = false;
					}
				}
				break;
			case '@':
				// 리터럴 밖의 "@@" 는 필드 끝, "@@>" 는 섹션 끝
				if (bLiteral || iMax <= (i + 1) || strXml.charAt(i + 1) != '@') {
					strBuilder.append(ch);
				} else {
					if (!bSetName) {
						filedValue = strBuilder.toString();
						if (section != null) {
							Field field = new Field(fieldName, filedValue);
							section.fields.add(field);
						}
					}
					strBuilder = new StringBuilder();
					bSetName = true;

					// For "@@>", the extra i++ plus the one below and the loop's own increment
					// skip all three characters.
					if (iMax > (i + 2) && strXml.charAt(i + 2) == '>') {
						this.sections.add(section);
						fieldName = "";
						i++;
					}
					else {
						fieldName = "";
					}
					i++;
				}
				break;
			default:
				strBuilder.append(ch);
				break;
			}
		}
	}

	public static class Section {
		public ArrayList<Field> fields = new ArrayList<ResponseParser.Field>();
	}

	public static class Field {
		public String name;
		public String value;

		public Field(String name, String value) {
			this.name = name;
			this.value = decodeEntities(value);
		}

		/**
		 * Replacements run in order, so "&amp;lt;" becomes "&lt;" and then "<".
		 */
		private String decodeEntities(String value) {
			String ret = value.replace("&#39;", "'");
			ret = ret.replace("&#40;", "(");
			ret = ret.replace("&#41;", ")");
			ret = ret.replace("&amp;", "&");
			ret = ret.replace("&nbsp;", " ");
			ret = ret.replace("&lt;", "<");
			ret = ret.replace("&gt;", ">");
			ret = ret.replace("&quot;", "\"");
			ret = ret.replace("&apos;", "`");
			ret = ret.replace("&#60;", "<");
			ret = ret.replace("&#62;", ">");
			return ret;
		}

		/**
		 * Returns the value as parsed by AppUtils.parseCount, not its character count.
		 */
		public int length() {
			return AppUtils.parseCount(value);
		}

	}
}
