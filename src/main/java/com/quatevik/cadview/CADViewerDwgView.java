/*
 * Renders the loaded drawing through TeighaDWGJni on the GL thread, only when a render is
 * requested, and tells the owning activity once a load or a layout switch has been drawn.
 */
package com.quatevik.cadview;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.opendesign.android.TeighaDWGJni;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The drawing view of CADViewerDwgActivity. Its renderer hands each frame to the engine once a
 * drawing is loaded. It takes no touches: they go on to the activity.
 */
public class CADViewerDwgView extends GLSurfaceView {
	private CADViewerDwgActivity mActivity;
	/**
	 * Set by the view's own calls but read in onDrawFrame on the GL thread, hence volatile; until
	 * it is true, frames draw nothing.
	 */
	private volatile boolean mLoaded = false;

	public CADViewerDwgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				if (mLoaded) {
					TeighaDWGJni.renderFrame();
				}
			}
		});
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void setDwgView(CADViewerDwgActivity activity) {
		mActivity = activity;
	}

	/** The drawing has loaded: show it whole and close the wait dialog. */
	public void onLoad() {
		// Made at the view's current size, so the view must already be laid out; it comes before
		// mLoaded so no frame renders without it.
		TeighaDWGJni.createRenderer(getWidth(), getHeight());
		mLoaded = true;
		requestRender();
		mActivity.CloseWaitDlg();
	}

	/** Another layout is current: draw it and close the switch dialog. */
	public void ReRendererView() {
		requestRender();
		mActivity.CloseProcessDlg();
	}

	public void onDestroy() {
		mLoaded = false;
		mActivity = null;
	}
}
