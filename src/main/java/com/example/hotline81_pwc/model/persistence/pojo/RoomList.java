/*
 * Holds a list of Room items; getData returns null if the list was never set.
 */
package com.example.hotline81_pwc.model.persistence.pojo;

import java.util.List;

public class RoomList {
	List<Room> data;

	public List<Room> getData() {
		return data;
	}
}
