/*
 * Robolectric tests of DrawableFileCache. A recommend image must be kept and reloaded with no card
 * mounted. A loading image download must end with no image when the card is removed mid-request.
 * LoadTask must replace its placeholder drawable in the view with the image. cache builds a cache
 * that downloads through a given AdConfig, and request turns the callback-based requestImage into
 * a blocking call.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ImageView;

import com.lorbelix.newdjgtx.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawableFileCacheTest {
	static final String BASE = TestHost.BASE;

	@Test
	public void withNoCardARecommendImageIsKeptAndFoundInTheCacheFolder() throws Exception {
		// With the card unmounted, requestImage must still return the recommend image, and
		// loadDrawables must then find it again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		DrawableFileCache cache = cache(new AdConfig());
		RecommendItem item = new RecommendItem();
		item.channel = new Channel();
		item.channel.imageUrl = BASE + "/files/img/blue.png";
		item.tag = new RecommendTagItem();
		assertNotNull(request(cache, DrawableFileCache.DRAWABLE_TYPE_RECOMMEND, item));
		assertNotNull(cache.loadDrawables(DrawableFileCache.DRAWABLE_TYPE_RECOMMEND, item));
	}

	@Test
	public void aCardTakenOutWhileALoadingImageDownloadsEndsTheRequestWithNoImage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Channel channel = new Channel();
		channel.bigImageUrl = BASE + "/files/img/green.png";
		channel.bigImageFileName = "cnl_loading_88";
		// The AdConfig subclass unmounts the card just as the download request goes out, and the
		// cache must then answer with null drawables.
		assertNull(request(cache(new AdConfig() {
			@Override
			public void sendRequest(NetRequest r) {
				ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
				super.sendRequest(r);
			}
		}), DrawableFileCache.DRAWABLE_TYPE_LOADING_CHANNEL, channel));
	}

	@Test
	public void aLoadTaskPutsItsImageInTheViewThatHoldsIt() throws Exception {
		Channel channel = new Channel();
		channel.id = 75;
		channel.imageUrl = BASE + "/files/img/orange.png";
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
		// LoadTask is an inner class, so it is created on a cache instance.
		DrawableFileCache.LoadTask task = cache(new AdConfig()).new LoadTask(view, DrawableFileCache.DRAWABLE_TYPE_CHANNEL,
				channel, DrawableFileCache.IMAGE_VIEW_TYPE_SOURCE);
		// The view starts with a TaskBitmapDrawable wrapping the task, and the wait ends once the
		// drawable is something else.
		view.setImageDrawable(new DrawableFileCache.TaskBitmapDrawable(task));
		task.execute();
		TestHost.waitFor("the image", 10000, () -> !(view.getDrawable() instanceof DrawableFileCache.TaskBitmapDrawable));
		assertNotNull(view.getDrawable());
	}

	/** The cache as GalmevelEnvironment sets it up, downloading through net. */
	static DrawableFileCache cache(AdConfig net) {
		DrawableFileCache cache = new DrawableFileCache(RuntimeEnvironment.getApplication());
		// networkManager is set directly, so a test can pass an AdConfig subclass that hooks
		// sendRequest.
		cache.networkManager = net;
		return cache;
	}

	/** Asks the cache for an image and waits for its answer. */
	static Drawable[] request(DrawableFileCache cache, int type, Object item) throws InterruptedException {
		// One-element arrays let the callback lambda store its result, and answered separates a
		// null answer from no answer yet.
		Drawable[][] answer = new Drawable[1][];
		boolean[] answered = new boolean[1];
		cache.requestImage(type, item, (t, r, drawables) -> {
			answer[0] = drawables;
			answered[0] = true;
		});
		TestHost.waitFor("the cache's answer", 10000, () -> answered[0]);
		return answer[0];
	}
}
