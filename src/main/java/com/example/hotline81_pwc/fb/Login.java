/*
 * Hosts a MainFragment in the activity's content area, passes the launching intent's "isFirst"
 * flag (true when absent) to it as an argument, and finishes the activity when Back or Home is
 * pressed.
 */
package com.example.hotline81_pwc.fb;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

public class Login extends FragmentActivity {
	private MainFragment mainFragment;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean first = getIntent().getBooleanExtra("isFirst", true);
        // After recreation, the fragment manager has already restored the fragment, so it is only
        // looked up; adding it again would stack a second copy.
        if (savedInstanceState == null) {
            // Add the fragment on initial activity setup
        	mainFragment = new MainFragment();
        	Bundle bundle =new Bundle();
        	bundle.putBoolean("isFirst", first);
        	mainFragment.setArguments(bundle);
        	getSupportFragmentManager().beginTransaction().add(android.R.id.content, mainFragment).commit();
        }else {
            // Or set the fragment from restored state info
        	mainFragment = (MainFragment)
                    getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isConsumed = true;
		switch (event.getAction()) {
		// Key-down events for Home and Back are consumed here. Any other key-down breaks out of
		// the inner switch and falls through into the default branch, so it and every non-down
		// event go through normal dispatch.
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HOME:
				getOut();
				return isConsumed;
			case KeyEvent.KEYCODE_BACK:
				getOut();
				return isConsumed;
			default:
				break;
			}
		default:
			isConsumed = super.dispatchKeyEvent(event);
		}
		return isConsumed;
	}

	private void getOut() {
		finish();
	}
}
