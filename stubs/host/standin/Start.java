package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calravio.bollephoto.Main;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: starts the printer stand-in in Wi-Fi mode, the media store stand-in over a pictures folder
 * (system property start.pictures, target/pictures by default) and the loopback Wi-Fi setting, launches
 * the app's home screen under Robolectric (the host here) from the manifest's launcher intent, writes
 * it to a PNG (start.png, target/home.png by default) and prints the words it shows. Run by the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		File pictures = new File(System.getProperty("start.pictures", "target/pictures"));
		pictures.mkdirs();
		MediaStoreProvider.install(pictures.getAbsoluteFile());
		Printer.useLoopbackWifi();
		Printer printer = new Printer("Photo printer", new File("target/printer").getAbsoluteFile()).startWifi();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = main.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		String png = System.getProperty("start.png", "target/home.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder words = new StringBuilder();
		collectWords(root, words);
		System.out.println("Home screen written to " + png + "; it shows:" + words);
		printer.close();
	}

	private static void collectWords(View v, StringBuilder words) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			words.append("\n  ").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectWords(((ViewGroup) v).getChildAt(i), words);
	}
}
