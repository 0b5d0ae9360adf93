package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

/**
 * The SDK's texts and images. Text number N is the string resource "galmevel_sN"; an image is the
 * asset of the given name (".png" is added to a name without an extension). Both give null
 * before GalmevelEnvironment.setUp or when missing.
 */
public final class ResourceHelper {
	private static Context context;

	private ResourceHelper() {
	}

	public static void init(Context c) {
		context = c;
	}

	public static String getString(int index) {
		if (context == null)
			return null;
		Resources res = context.getResources();
		int id = res.getIdentifier("galmevel_s" + index, "string", context.getPackageName());
		return id == 0 ? null : res.getString(id);
	}

	public static Bitmap getBitmap(String name) {
		if (context == null || name == null)
			return null;
		String file = name.indexOf('.') < 0 ? name + ".png" : name;
		try {
			InputStream in = context.getAssets().open(file);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static Drawable getDrawable(String name) {
		Bitmap bitmap = getBitmap(name);
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}
}
