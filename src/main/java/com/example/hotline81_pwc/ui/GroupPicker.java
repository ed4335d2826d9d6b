/*
 * Queries the contacts provider for group ids and titles, sorted by title, and binds the cursor to
 * one-line rows. Tapping a row puts that group's id into the result and closes the screen.
 */
package com.example.hotline81_pwc.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Groups;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the phone's contact groups; a tap returns the group's id as the "_ID" extra.
 */
public class GroupPicker extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cursor c = getContentResolver().query(Groups.CONTENT_URI, new String[] { Groups._ID, Groups.TITLE }, null, null,
				Groups.TITLE);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, c,
				new String[] { Groups.TITLE }, new int[] { android.R.id.text1 }, 0));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A cursor adapter reports each row's _id column as its item id, so id here is the
		// Groups._ID, sent as a string such as "5".
		setResult(RESULT_OK, new Intent().putExtra("_ID", String.valueOf(id)));
		finish();
	}
}
