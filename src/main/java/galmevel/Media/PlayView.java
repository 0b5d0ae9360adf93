package galmevel.Media;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The video surface. setSize gives the video's size, and the view then keeps its aspect ratio
 * inside the space it is given; setViewSize fixes the view's own size instead.
 */
public class PlayView extends SurfaceView {
	private int videoWidth;
	private int videoHeight;
	private int viewWidth;
	private int viewHeight;

	public PlayView(Context context) {
		super(context);
	}

	public void setSize(int videoWidth, int videoHeight) {
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		requestLayout();
	}

	public void setViewSize(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (viewWidth > 0 && viewHeight > 0) {
			setMeasuredDimension(viewWidth, viewHeight);
			return;
		}
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		if (videoWidth > 0 && videoHeight > 0) {
			// Fits the video into the given space, e.g. 1280x720 in 800x800 gives 800x450.
			if (videoWidth * height > width * videoHeight) {
				height = width * videoHeight / videoWidth;
			} else if (videoWidth * height < width * videoHeight) {
				width = height * videoWidth / videoHeight;
			}
		}
		setMeasuredDimension(width, height);
	}
}
