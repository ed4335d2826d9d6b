/*
 * Reads every stored account through DBAdapter, keeps only the acc_id strings, and shows one per
 * row. The database can close before the adapter is set because the list holds plain strings, not
 * a cursor.
 */
package com.example.hotline81_pwc.ui;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.example.hotline81_pwc.model.util.DBAdapter;
import com.example.hotline81_pwc.model.util.SipProfile;

import java.util.ArrayList;
import java.util.List;

import org.galnotia.R;

/**
 * Lists the stored accounts; the layout's empty view says when there are none.
 */
public class AccountsList extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accounts);
		DBAdapter db = new DBAdapter(this);
		db.open();
		List<String> ids = new ArrayList<String>();
		for (SipProfile p : db.getListAccounts())
			ids.add(p.acc_id);
		db.close();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ids));
	}
}
