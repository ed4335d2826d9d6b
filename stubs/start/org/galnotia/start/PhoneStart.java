// The start: plays the phone's part. Starts the replacement server (stubs/server) on a free
// 127.0.0.1 port with the server setting pointing at it, launches the launcher, LoginActivity,
// under Robolectric, prints what the screen shows and saves it as target/login.png.
package org.galnotia.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.hotline81_pwc.LoginActivity;

import java.io.FileOutputStream;

import org.galnotia.stubs.OperatorServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

	@Test
	public void start() throws Exception {
		System.out.println("operator server: " + OperatorServer.shared().url());
		Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		System.out.println("screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView(), screen);
		View root = screen.getWindow().getDecorView();
		Bitmap png = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new android.graphics.Canvas(png));
		try (FileOutputStream out = new FileOutputStream("target/login.png")) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/login.png");
	}

	private static void print(View v, Activity a) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String id = v.getId() > 0 ? a.getResources().getResourceEntryName(v.getId()) : null;
		if (v instanceof EditText)
			System.out.println("  field " + id + ": " + ((EditText) v).getText() + " (" + ((EditText) v).getHint() + ")");
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  text: " + ((TextView) v).getText());
		else if (id != null && !(v instanceof ViewGroup))
			System.out.println("  " + v.getClass().getSimpleName() + " " + id);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), a);
	}
}
