/*
 * A title-less dialog using the splash layout, whose constructor steps the given TabHost through
 * tabs 3, 2, 1 and 0, then calls dismiss.
 */
package com.example.hotline81_pwc.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TabHost;

import org.galnotia.R;

public class Splash extends Dialog {
	
	final TabHost tabhost;
    public Splash(Context context,TabHost tabhost) {
        super(context);
        /** 'Window.FEATURE_NO_TITLE' - Used to hide the title */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);
        
        this.tabhost = tabhost;
        tabhost.setCurrentTab(3);
		tabhost.setCurrentTab(2);
		tabhost.setCurrentTab(1);
		// Set last, so tab 0 stays selected.
		tabhost.setCurrentTab(0);
		
        dismiss();
    }

}
