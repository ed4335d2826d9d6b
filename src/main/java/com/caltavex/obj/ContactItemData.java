/*
 * Plain holder for one contact entry: its name, number, label and a check flag.
 */
package com.caltavex.obj;

public class ContactItemData {
	public String name = null;
	public String number = null;
	public String label =  null;
	public boolean check = false;
}
