/*
 * Holds one list entry: a display name, which toString returns for the list, a template name and
 * an icon name.
 */
package com.calravio.bollecommon;

class Category {

	public String iconName;

	public String name;

	public String xmlName;

	public Category() {

	}

	public Category(String name, String nameOfXml, String iconName) {
		this.name = name;
		this.xmlName = nameOfXml;
		this.iconName = iconName;
	}

	@Override
	public String toString() {
		return name;
	}
}
