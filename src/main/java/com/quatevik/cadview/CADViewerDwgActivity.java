/*
 * Opens a drawing file through the native engine on a background thread, shows it in a
 * CADViewerDwgView, and turns toolbar presses and touches into engine calls for viewing, measuring
 * and marking up. onCreate reads the intent extras and picks one of three layouts by mode, then
 * starts the load. On success the UI thread installs the listeners and the layer list, and the
 * handler's default branch calls mView.onLoad. onTouchEvent handles pan, pinch zoom, orbit,
 * three-finger rotation and pen strokes, and MyGestureListener handles taps. Both share mTouchMode
 * and mnClickTimes: a button picks a tool and resets the count, each tap advances it, and
 * finishing returns to NONE.
 */
package com.quatevik.cadview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.opendesign.android.TeighaDWGJni;
import com.quatevik.cadviewer.DwgViewer;
import com.quatevik.cadviewer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Silences the deprecation warnings raised by ProgressDialog and by Display.getMetrics, both used
 * below.
 */
@SuppressWarnings("deprecation")
public class CADViewerDwgActivity extends Activity {
	/**
	 * Fed every event that onTouchEvent handles, and it reports taps and double taps to
	 * MyGestureListener.
	 */
	private GestureDetector mGestureDetector;
	
	/**
	 * mPd is the opening dialog, dismissed by CloseWaitDlg. mProDlg is shown while a layout switch
	 * runs and stays null until the first switch.
	 */
	private ProgressDialog mPd, mProDlg;

	/**
	 * Shown and hidden together by showHideTitleBar.
	 */
	private FrameLayout mToolbarLayout, mNavbarLayout;
	
	private ImageView mfullBtn, mRegenBtn;
	  
	private CADViewerDwgView mView;

	private LinearLayout mLayerLayout;
	private ListView mLayerList;

	private ImageView mLayerMain;
	private ImageView mLayoutMain;
	private ImageView mViewModeMain;

	/**
	 * Only the buttons in the layout chosen for the current mode are looked up; the rest stay
	 * null, so setListener wires only that mode's buttons.
	 */
	private ImageView mMarkPenBtn, mMarkTextBtn, mMarkDelBtn, mCalcLength, mCalcArea;
	private ImageView mSaveBtn, mBackBtn;
	
	/**
	 * One map per layer, holding "layerName" and "layerState" strings. LayerAdapter reads it and
	 * the item click listener updates it.
	 */
	private List<Map<String, Object>> mData;
	/**
	 * Layout names separated by '|', split up when the layout button is pressed.
	 */
	private String msLayouts;
	private String mFile;
	private boolean mbModify = false; //文件是否被修改
	
	private boolean isFullScreen = false;
	private boolean mIsSafeOpen = false;
	/**
	 * Index of the checked item in the layout dialog, passed to viewSetLayout.
	 */
	private int mnCurrentLayout = 0;
	/**
	 * Render mode index, read from the engine and used as the checked item of the view mode
	 * dialog.
	 */
	private int mnCurrentView = 0;
	/**
	 * Taps counted within the current tool; each tool button resets it to 0.
	 */
	private int mnClickTimes = 0;
	private int mnViewMode = 0; //0 - 浏览模式， 1 - 批注模式，2 - 云线模式

	private String msMarkUser = "";
	/**
	 * Sent with msMarkUser through markSetInfo before a mark tool starts placing marks.
	 */
	private int mnMarkColor = 1;

	// screen points picked for a cloud mark
	private float cloudX1;
	private float cloudX2;
	private float cloudY1;
	private float cloudY2;
	
	/**
	 * The order of these values matters. Modes above ORBIT are tools chosen by buttons, and a
	 * double tap ends them. Modes above MARK_PEN are tap-driven tools, which onTouchEvent sends
	 * straight to the gesture detector.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final int ORBIT = 3;
	private static final int MARK_PEN = 4;
	private static final int MARK_TEXT = 5;
	private static final int MARK_DEL = 6;
	private static final int CALC_LENGTH = 7;
	private static final int CALC_AREA = 8;

	private int mTouchMode = NONE;

	/**
	 * Last finger position. Each move moves it forward, so drag and orbit deltas cover only the
	 * movement since the previous event.
	 */
	private final PointF mTouchStart = new PointF();
	private final PointF mTouchMid = new PointF();
	/**
	 * Finger distance at the previous zoom step; the new distance divided by it gives the step's
	 * scale factor.
	 */
	private float mTouchOldDist = 1f;
	/**
	 * Angle in degrees between the first two pointers at the last rotation step.
	 */
	private float mTouchOldRot = 0.0F;
	/**
	 * Set when a second finger goes down and cleared on any down or up. Only its being non-null is
	 * read, to allow three-finger rotation.
	 */
	private float[] mTouchLastEvent = null;
	/**
	 * Time in milliseconds of the last down that started a drag. Set to -1 once an orbit starts,
	 * so the next down cannot count as a double touch.
	 */
	private long mTouchLastTime = -1;
	
	/**
	 * Passed to the engine through setTTFShowSHX before the file is opened.
	 */
	private int mIsTTFShowSHX = 0;
	
	/**
	 * Runs on the main looper so the loading thread and the touch code can drive dialogs and
	 * redraws through it; the action is chosen by msg.arg1.
	 */
	private Handler mPdHandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate ( savedInstanceState );
		
		// Branches on msg.arg1: 119 load failure, 120 redraw, 121 save prompt on leaving, 122
		// crossEnd then redraw, and anything else, including the 0 from sendEmptyMessage, calls
		// mView.onLoad.
		mPdHandler = new Handler(getMainLooper()) {
			public void handleMessage(Message msg) {
				// A failed load closes the opening dialog, and the dialog's OK button finishes the
				// activity.
				if(msg.arg1 == 119) {
					CloseWaitDlg();
					
					new AlertDialog.Builder(CADViewerDwgActivity.this).setTitle(R.string.ask_notice)
					.setMessage(R.string.mes_openerr)
					.setNeutralButton(R.string.ask_ok, (dialog, which) -> {
						finish();
					}).show();
				} else if(msg.arg1 == 120) {
					mView.requestRender();
				} else if(msg.arg1 == 121) {
					// Both buttons finish the activity; the positive one calls saveDwg first and
					// does not check its result.
					new AlertDialog.Builder(CADViewerDwgActivity.this).setTitle("询问")
					.setMessage("文件已被修改，是否保存？")
					.setPositiveButton("确定", (dialog, which) -> {
						TeighaDWGJni.saveDwg();
						dialog.dismiss();
						finish();
					}).setNegativeButton("取消", (dialog, which) -> {
						dialog.dismiss();
						finish();
					}).show();
				} else if(msg.arg1 == 122) {
					TeighaDWGJni.crossEnd();
					mView.requestRender();
				} else {
					mView.onLoad();
				}
			}
		};

		// Bundle.getInt and getBoolean give 0 and false for an absent key, so a missing "mode"
		// opens the plain view layout.
		Bundle bun = getIntent().getExtras();
		mFile = bun.getString("file");
		String name = bun.getString("name");
		mnViewMode = bun.getInt("mode");
		msMarkUser = bun.getString("markuser");
		mnMarkColor = bun.getInt("markcolor");
		mIsSafeOpen = bun.getBoolean("safeopen");
		mIsTTFShowSHX = bun.getInt("ttfToShx");

		// Mode 2 uses the cloud layout, mode 1 the markup layout, and any other value the
		// measuring layout.
		if (mnViewMode == 2) {
			setContentView (R.layout.dwg_cloud);
			mMarkTextBtn = findViewById(R.id.markTextButton);
			mMarkDelBtn  = findViewById(R.id.markDelButton);
		} else if (mnViewMode == 1) {
			setContentView (R.layout.dwg_marker);
			mMarkPenBtn  = findViewById(R.id.markPenButton);
			mMarkTextBtn = findViewById(R.id.markTextButton);
			mMarkDelBtn  = findViewById(R.id.markDelButton);
			mSaveBtn     = findViewById(R.id.save_Button);
		} else {
			setContentView (R.layout.dwg_view);
			mCalcLength = findViewById(R.id.full_calLength); //计算两点之间的距离
			mCalcArea   = findViewById(R.id.full_calArea);    //计算多段线面积
		}

		mNavbarLayout    = findViewById ( R.id.id_title );
		mToolbarLayout   = findViewById ( R.id.mainToolbarFrame );
		mView       = findViewById ( R.id.teigha_view );
		mfullBtn       = findViewById ( R.id.full_screenButton );
		mRegenBtn       = findViewById ( R.id.mainRegenButton );
		mBackBtn = findViewById ( R.id.back_Button );

		TextView nameLbl = findViewById ( R.id.drawing_name );

		mLayerMain   = findViewById ( R.id.mainLayersButton );
		mLayerLayout = findViewById ( R.id.toolbar_layers );
		mLayerList   = findViewById ( R.id.lvLayers );

		mLayoutMain    = findViewById ( R.id.mainLayoutButton );

		mViewModeMain      = findViewById ( R.id.mainViewModeButton );

		mGestureDetector = new GestureDetector ( this, new MyGestureListener() );
		
		// The engine is set up before the view is bound to this activity and before any file is
		// opened.
		TeighaDWGJni.init( DwgViewer.FONT_PATH );

		mView.setDwgView ( this );
		mProDlg                  = null;
		isFullScreen = false;

		nameLbl.setText ( name );
		
		// Indeterminate and not cancelable, so it stays up until CloseWaitDlg dismisses it when
		// the load ends.
		mPd = ProgressDialog.show(this, "", getString(R.string.mes_opening) + ' ' + name + " ...", true, false);

		// The file is opened off the UI thread. Listeners, toolbars and layer data are set up on
		// the UI thread ahead of the load message, so onLoad runs with them already in place.
		new Thread(() -> {
			// Set before opening so that the option applies while the file loads.
			TeighaDWGJni.setTTFShowSHX( mIsTTFShowSHX );

			// The "safeopen" extra picks openSafe over open; either returns whether the file
			// loaded.
			boolean bLoadState = mIsSafeOpen ? TeighaDWGJni.openSafe(mFile) : TeighaDWGJni.open(mFile);

			if (bLoadState) {
				runOnUiThread(() -> {
					setListener();
					setToolbars();
				});

				if(mnViewMode == 2)
					getAllMarkInfo();

				mPdHandler.sendEmptyMessage(0);
			} else {
				Message msg = Message.obtain();
				msg.arg1 = 119;
				mPdHandler.sendMessage(msg);
			}
		}).start();
	}

	// show hide title bar
	private void showHideTitleBar(boolean isShow)
	{
		// Hiding also closes the layer panel and clears the layers button, so the button's
		// selected state keeps matching the panel.
		if (isShow) {
		    mNavbarLayout.setVisibility(View.VISIBLE);
		    mToolbarLayout.setVisibility(View.VISIBLE);
		} else {
		    mNavbarLayout.setVisibility(View.GONE);
		    mToolbarLayout.setVisibility(View.GONE);

		    // check other active tool bar
		    if(mLayerMain.isSelected()) {
		        mLayerLayout.setVisibility(View.GONE);
		        mLayerMain.setSelected(false);
		    }       
		}
	}

	public void CloseWaitDlg()
	{
		// mPd is created in onCreate before the loading thread starts, so it exists by the time
		// the handler calls this.
		mPd.dismiss ();
	}
	
	public void CloseProcessDlg()
	{
		if (null != mProDlg)
		    mProDlg.dismiss ();
	}

	/**
	 * Needs an opened drawing, since it reads layouts, current layout and render mode from the
	 * engine. It runs on the UI thread because it sets the list adapter.
	 */
	private void setToolbars() {
		msLayouts = TeighaDWGJni.viewGetLayouts();
		mnCurrentLayout = TeighaDWGJni.viewGetCurrLayout();
		mnCurrentView = TeighaDWGJni.viewGetRenderMode();

		// set layers
		mData = getLayerNames();

		// The adapter reads mData, so mData has to be filled before it is set.
		LayerAdapter adapter = new LayerAdapter ( this );
		mLayerList.setAdapter ( adapter );
	}
	
	private List<Map<String, Object>> getLayerNames() { 
		List<Map<String, Object>> listitem = new ArrayList<Map<String, Object>>(); 

		// The engine returns one layer per call as "name#state". A null first result gives an
		// empty list, and the loop stops when a call returns an empty string.
		String sLayers = TeighaDWGJni.viewGetLayer();

		if(null == sLayers) {
		    // nothing
		} else {
		    while(sLayers.length() > 0) {
		        // Splits at the last '#', so a name that holds '#' keeps it. For example,
		        // "Walls#1" gives name "Walls" and state "1".
		        int nSep = sLayers.lastIndexOf('#');
		        String sName = sLayers.substring(0, nSep);
		        String sState = sLayers.substring(nSep + 1);

		        Map<String, Object> item = new HashMap<String, Object>();  
		        item.put("layerName", sName);
		        item.put("layerState", sState);
		        listitem.add(item);

		        sLayers = TeighaDWGJni.viewGetLayer();
		    }
		}

		return listitem;
	}

	private void setListener () {
		

		// When mbModify is set, message 121 asks whether to save before leaving; otherwise the
		// activity finishes at once.
		mBackBtn.setOnClickListener ( v -> {
            if(mbModify) {
                Message msg = Message.obtain();
                msg.arg1 = 121;
                mPdHandler.sendMessage( msg );
            } else {
                finish ();
            }
		} );
		
		mfullBtn.setOnClickListener ( v -> TeighaDWGJni.viewExtent () );
				
		mRegenBtn.setOnClickListener ( v -> TeighaDWGJni.viewRegen () );
		
		// The button's selected state records whether the layer panel is open, and each press
		// flips both.
		mLayerMain.setOnClickListener ( v -> {
            if(mLayerMain.isSelected()) {
                mLayerLayout.setVisibility(View.GONE);
                mLayerMain.setSelected(false);
            } else {
                mLayerLayout.setVisibility(View.VISIBLE);
                mLayerMain.setSelected(true);
            }
		} );
		
		mLayerList.setOnItemClickListener (new AdapterView.OnItemClickListener() {
		   @Override
		   public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		       TextView tv = view.findViewById(R.id.layerNameLbl);
		       String layerName = tv.getText().toString();
		       
		       ImageView state = view.findViewById(R.id.layerState);

		       // The selected icon mirrors a layerState of "1". Toggling it stores 0 or 1 in mData,
		       // so a rebound row keeps it, and sends it for that layer name to the engine.
		       if(state.isSelected()) {
		           state.setSelected(false);
		           mData.get(position).put("layerState", "0");
		           TeighaDWGJni.viewSetLayer(layerName, 0);
		       } else {
		           state.setSelected(true);
		           mData.get(position).put("layerState", "1");
		           TeighaDWGJni.viewSetLayer(layerName, 1);
		       }
		   }
		});
		

		mLayoutMain.setOnClickListener ( v -> {
            // Splits the layout list on '|'. For example, "Model|Layout1" gives two items, and the
            // item at mnCurrentLayout is checked.
            StringTokenizer tokenizer = new StringTokenizer(msLayouts, "|");
            String[] sLayouts = new String[tokenizer.countTokens()];
            int i = 0;
            while(tokenizer.hasMoreTokens()) {
                sLayouts[i] = tokenizer.nextToken();
                i++;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(CADViewerDwgActivity.this);
            builder
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setSingleChoiceItems(sLayouts, mnCurrentLayout, (di, which) -> {
                        // Picking a layout shows mProDlg, switches the engine, and asks the view
                        // to render again. The dialog stays until CloseProcessDlg is called.
                        mnCurrentLayout = which;
                        di.dismiss();

                        mProDlg = ProgressDialog.show(CADViewerDwgActivity.this, "", "正在切换...", true, false);
                        TeighaDWGJni.viewSetLayout(mnCurrentLayout);

                        mView.ReRendererView();
                    })
                    .setNegativeButton(R.string.ask_cancel, null)
                    .show();
		} );

        mViewModeMain.setOnClickListener(v -> {
            String[] items = getResources().getStringArray(R.array.viewmode_items);
            AlertDialog.Builder builder = new AlertDialog.Builder(CADViewerDwgActivity.this);
            builder
                    .setSingleChoiceItems(items, mnCurrentView, (di, which) -> {
                        // The chosen item's index in viewmode_items is sent to the engine as the
                        // render mode.
                        mnCurrentView = which;
                        di.dismiss();

                        TeighaDWGJni.viewSetRenderMode(mnCurrentView);
                    })
                    .setNegativeButton(R.string.ask_cancel, null)
                    .show();
        });

        if(mnViewMode == 2) {  //云线模式
		    // Mark user and color go to the engine before the first tap, so the cloud placed by
		    // the taps that follow carries them.
		    mMarkTextBtn.setOnClickListener ( v -> {
                mTouchMode = MARK_TEXT;
                mnClickTimes = 0;

                mMarkTextBtn.setSelected(true);
                mMarkDelBtn.setSelected(false);

                TeighaDWGJni.markSetInfo(msMarkUser, mnMarkColor);

                Toast.makeText(getApplicationContext(), "请指定云线第一点位置", Toast.LENGTH_SHORT).show();
		    });

		    // Deleting waits for a single tap, which onSingleTapConfirmed handles.
		    mMarkDelBtn.setOnClickListener ( v -> {
                mTouchMode = MARK_DEL;
                mnClickTimes = 0;

                mMarkTextBtn.setSelected(false);
                mMarkDelBtn.setSelected(true);
            });
		} else if(mnViewMode == 1) {  //批注模式
		    // MARK_PEN is not above MARK_PEN, so pen touches go through the switch in
		    // onTouchEvent, where penDown, penMove and penUp are called.
		    mMarkPenBtn.setOnClickListener ( v -> {
                mTouchMode = MARK_PEN;
                mnClickTimes = 0;

                mMarkTextBtn.setSelected(false);
                mMarkPenBtn.setSelected(true);
                mMarkDelBtn.setSelected(false);

                TeighaDWGJni.markSetInfo(msMarkUser, mnMarkColor);
		    });

		    mMarkTextBtn.setOnClickListener ( v -> {
                mTouchMode = MARK_TEXT;
                mnClickTimes = 0;

                mMarkPenBtn.setSelected(false);
                mMarkTextBtn.setSelected(true);
                mMarkDelBtn.setSelected(false);

                TeighaDWGJni.markSetInfo(msMarkUser, mnMarkColor);

                Toast.makeText(getApplicationContext(), "请指定标注位置", Toast.LENGTH_SHORT).show();
		    });

		    mMarkDelBtn.setOnClickListener ( v -> {
                mTouchMode = MARK_DEL;
                mnClickTimes = 0;

                mMarkPenBtn.setSelected(false);
                mMarkTextBtn.setSelected(false);
                mMarkDelBtn.setSelected(true);
		    });

		    mSaveBtn.setOnClickListener ( v -> {
			    // mbModify is cleared only after a successful save, when the OK button is pressed.
			    if(TeighaDWGJni.saveDwg()) {
				    new AlertDialog.Builder(CADViewerDwgActivity.this).setTitle(R.string.ask_notice)
						    .setMessage(R.string.mes_saveok)
						    .setNeutralButton(R.string.ask_ok, (dialog, which) -> {
							    mbModify = false;
						    }).show();
			    }
		    });
		} else {
		    // Starts a two-tap length measurement, which onSingleTapConfirmed finishes.
		    mCalcLength.setOnClickListener ( v -> {
                mTouchMode = CALC_LENGTH;
                mnClickTimes = 0;

                mCalcArea.setSelected(false);
                mCalcLength.setSelected(true);

                Toast.makeText(getApplicationContext(), "请指定第一点位置", Toast.LENGTH_SHORT).show();
            });

		    // Starts an area measurement; taps add points and a double tap closes the shape.
		    mCalcArea.setOnClickListener ( v -> {
                mTouchMode = CALC_AREA;
                mnClickTimes = 0;

                mCalcLength.setSelected(false);
                mCalcArea.setSelected(true);

                Toast.makeText(getApplicationContext(), "请指定第一点位置", Toast.LENGTH_SHORT).show();
            });
		}
	}

	/**
	 * Reads mData of the enclosing activity directly, so its rows follow every change the item
	 * click listener makes.
	 */
	public class LayerAdapter extends BaseAdapter {
	    private final LayoutInflater mInflater;

	    public LayerAdapter(Context context) {
	        this.mInflater = LayoutInflater.from(context);
	    }
	    @Override
	    public int getCount() {
	        return mData.size();
	    }
	    @Override
	    public Object getItem(int position) {
	        return mData.get(position);
	    }
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A recycled row view is reused, so the name and icon are set again on every call.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.toolbar_layers_item, null);
	        }
	        
	        TextView tv = convertView.findViewById(R.id.layerNameLbl);
	        tv.setText((String) mData.get(position).get("layerName"));

	        ImageView state = convertView.findViewById(R.id.layerState);
	        String sLayerState = (String)mData.get(position).get("layerState");
	        if(null != sLayerState) {
	            // Only the state "1" shows the icon as selected; "0" or any other value clears it.
	            state.setSelected(sLayerState.equals("1"));
	        }

	        return convertView;
	    }
	}

	@Override
	protected void onPause() {
	    super.onPause ();
	}

	@Override
	protected void onResume() {
	    super.onResume ();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy ();

		// Engine cleanup runs only when the activity is really finishing. The view is shut down
		// first, then the drawing is closed, and the engine is finalized last.
		if (isFinishing ()) {
		    mView.onDestroy ();
		    TeighaDWGJni.close ();
		    TeighaDWGJni.finit ();
		}
	}

	/**
	 * Straight-line distance between the first two pointers. For example, (0,0) and (30,40) give
	 * 50.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX ( 0 ) - event.getX ( 1 );
		float y = event.getY ( 0 ) - event.getY ( 1 );

		return (float) Math.sqrt ( x * x + y * y );
	}

	/**
	 * Writes into the given point instead of allocating one. For example, (0,0) and (30,40) give
	 * (15,20).
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX ( 0 ) + event.getX ( 1 );
		float y = event.getY ( 0 ) + event.getY ( 1 );
		point.set ( x / 2, y / 2 );
	}
	
	/**
	 * Angle in degrees of the vector from pointer 1 to pointer 0, in the range -180 to 180. For
	 * example, dx=10 and dy=10 give 45.
	 */
	private float rotation(MotionEvent event) 
	{
	  double deltaX = event.getX(0) - event.getX(1);
	  double deltaY = event.getY(0) - event.getY(1);
	  
	  return (float)Math.toDegrees( Math.atan2(deltaY, deltaX) );
	}

	public void getAllMarkInfo() {
	    WindowManager wm = getWindowManager();
	    DisplayMetrics dm = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(dm);

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A tap tool keeps its mode until it finishes, so its taps skip the gesture modes below.
		if (mTouchMode > MARK_PEN)
			return mGestureDetector.onTouchEvent(event);

		// Only pen strokes and the gesture modes reach this switch; tap tools returned above.
		switch ( event.getAction () & MotionEvent.ACTION_MASK ) {
			case MotionEvent.ACTION_DOWN:
				// A pen down starts a stroke and does not start a drag or an orbit.
				long now = System.currentTimeMillis();
				mTouchStart.set ( event.getX (), event.getY () );
				
				if(mTouchMode == MARK_PEN) {
				    TeighaDWGJni.penDown(event.getX(), event.getY());
				    mTouchLastEvent = null;
				    mTouchLastTime = now;
				    break;
				}
				// double touch to start orbit
				if (((now - mTouchLastTime) < 250) && (mTouchMode == NONE) ) {
					// A second down within 250 ms of the last drag start, with nothing active, is
					// a double touch. For example, downs at 1000 and 1200 ms differ by 200 ms and
					// start an orbit when the view can rotate. If it cannot, the touch starts an
					// ordinary drag.
					if(TeighaDWGJni.viewCanRotate()) {
						mTouchMode = ORBIT;
						mTouchLastTime = -1;
					} 
					else {
						mTouchMode = DRAG;
						mTouchLastTime = now;
					}
				}
				else {
					mTouchMode = DRAG;
					mTouchLastTime = now;
				}
				mTouchLastEvent = null;
				break;

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
                // Lifting any finger ends the gesture. Finishing a pen stroke also clears the pen
                // button, marks the file modified and asks for a redraw through message 120.
                if(mTouchMode == MARK_PEN) {
                    TeighaDWGJni.penUp(event.getX(), event.getY());
                    mTouchMode = NONE;

                    mMarkPenBtn.setSelected(false);

                    mbModify = true;

                    Message msg = Message.obtain();
                    msg.arg1 = 120;
                    mPdHandler.sendMessage( msg );
                } else {
                    mTouchMode = NONE;
                }
                mTouchLastEvent = null;
                break;

			case MotionEvent.ACTION_POINTER_DOWN:
				mTouchOldDist = spacing(event);
				// Zoom starts only when the fingers are over 10 pixels apart; otherwise the
				// current mode stays, so a drag goes on.
				if (mTouchOldDist > 10f) {
					midPoint ( mTouchMid, event );
					mTouchMode = ZOOM;
				}
				// Arms the three-finger rotation check below and sets the baseline angle for it.
				mTouchLastEvent = new float[4];
				mTouchLastEvent[0] = event.getX(0);
				mTouchLastEvent[1] = event.getX(1);
				mTouchLastEvent[2] = event.getY(0);
				mTouchLastEvent[3] = event.getY(1);
				mTouchOldRot = rotation(event);
				break;

			case MotionEvent.ACTION_MOVE:
                if (mTouchMode == DRAG) {
                    // For example, start (100,100) and a move to (110,95) translate by (10,-5),
                    // and the start then becomes (110,95).
                    float dX = event.getX() - mTouchStart.x;
                    float dY = event.getY() - mTouchStart.y;
                    TeighaDWGJni.viewTranslate(dX, dY);
                    mTouchStart.x += dX;
                    mTouchStart.y += dY;
                } else if (mTouchMode == ORBIT) {
                    float dX = event.getX() - mTouchStart.x;
                    float dY = event.getY() - mTouchStart.y;
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    float fDensity = metrics.density;
                    // Pixels are converted to density-independent units, halved and taken as
                    // degrees. For example, 90 px at density 3 gives 30, then 15 degrees, about
                    // 0.262 radians.
                    TeighaDWGJni.viewOrbit((float) Math.toRadians(dX / fDensity / 2), (float) Math.toRadians(dY / fDensity / 2));
                    mTouchStart.x += dX;
                    mTouchStart.y += dY;
                } else if (mTouchMode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        // The scale is the ratio to the previous distance. For example, going from
                        // 200 to 220 px scales by 1.1, and the next step measures from 220.
                        TeighaDWGJni.viewScale(newDist / mTouchOldDist);
                        mTouchOldDist = newDist;
                    }
                } else if (mTouchMode == MARK_PEN) {
                    TeighaDWGJni.penMove(event.getX(), event.getY());
                }

                // 3 fingers to do a rotation
                if (mTouchLastEvent != null && 3 == event.getPointerCount()) {
                    // Uses pointers 0 and 1, with the angle reset at each pointer down. So placing
                    // the third finger sets a new baseline before any rotation is applied.
                    float newRot = rotation(event);
                    float r = newRot - mTouchOldRot;

                    // rotate
                    if (TeighaDWGJni.viewCanRotate()) {
                        TeighaDWGJni.viewRotate((float) Math.toRadians(r));
                    }
                    mTouchOldRot = newRot;
                }
				break;
		}

		// The gesture detector sees every event after the mode handling above. With no tool active,
		// taps therefore act on the mode as updated here.
		return mGestureDetector.onTouchEvent(event);
	}
	
	/**
	 * The detector calls onSingleTapConfirmed only when no second tap follows, so a double tap
	 * never also counts as two single taps.
	 */
	public class MyGestureListener extends GestureDetector.SimpleOnGestureListener
	{
	    // double tap - calc area
	    @Override
	    public boolean onDoubleTapEvent (MotionEvent e)
	    {	        
	        // onDoubleTapEvent is called for the down, move and up of the second tap. The first
	        // call closes the polygon and resets the mode, so the calls after it change nothing.
	        if(mTouchMode == CALC_AREA) {
	            float x = e.getX();
	            float y = e.getY();

	            mCalcArea.setSelected(false);

	            TeighaDWGJni.crossClosed(x, y);
	            
	            // The engine's area for the closed shape is shown with two decimals.
	            String msg = String.format("所选区域面积为：%.2f", TeighaDWGJni.calcArea(0.0F, 0.0F));
	            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	        }
	        
	        // A double tap ends any active tool, not just the area measurement. A drag or orbit that
	        // the double touch started goes on until the finger lifts.
	        if (mTouchMode > ORBIT) {
	            mTouchMode = NONE;
	            mnClickTimes = 0;
	        }

	        return false;
	    }

	    @Override
	    public boolean onSingleTapConfirmed (MotionEvent e)
	    {
	        if(mTouchMode == MARK_DEL) {
	            mTouchMode = NONE;
	            mnClickTimes = 0;

                mMarkDelBtn.setSelected(false);

	            //调用删除指定标注
	            int ret = TeighaDWGJni.markDel(e.getX(), e.getY());

	            // A negative result means no mark was hit at the tap, so nothing is redrawn.
	            if(ret >= 0) {
	                Message msg = Message.obtain();
	                msg.arg1 = 120;
	                mPdHandler.sendMessage( msg );

	            } else {
	                Toast.makeText(getApplicationContext(), "没有选中标注实体！", Toast.LENGTH_SHORT).show();
	            }
	        } else if(mTouchMode == CALC_LENGTH) {
	            // The first tap sets the start point and the second finishes. The second tap's
	            // point goes to both crossNext and calcLength.
	            mnClickTimes++;

	            if(mnClickTimes == 1) {
	                TeighaDWGJni.crossFirst(e.getX(), e.getY());

	                Toast.makeText(getApplicationContext(), "请指定第二点位置", Toast.LENGTH_SHORT).show();

	            } else {
	                // calc length
	                float x = e.getX();
	                float y = e.getY();

	                TeighaDWGJni.crossNext(x, y);
	                mTouchMode = NONE;
	                mnClickTimes = 0;

	                mCalcLength.setSelected(false);

	                String msg = String.format("两点之间的长度为：%.2f", TeighaDWGJni.calcLength(x, y));
	                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	            }
	        } else if(mTouchMode == CALC_AREA) {
	            mnClickTimes++;

	            // Taps after the first add points and never finish on their own; only a double tap
	            // ends the area tool.
	            if(mnClickTimes == 1) {
	                TeighaDWGJni.crossFirst(e.getX(), e.getY());

	                Toast.makeText(getApplicationContext(), "请指定下一个点位置，双击结束", Toast.LENGTH_SHORT).show();
	            } else {
	                // add the next polygon point
	                float x = e.getX();
	                float y = e.getY();

	                TeighaDWGJni.crossNext(x, y);
	            }
	        } else if(mTouchMode == MARK_TEXT && mnViewMode == 1) {	//批注模式，文字标注
	            mnClickTimes++;

	            // In markup mode, the first tap anchors the text mark and the second picks where
	            // its text goes.
	            if(mnClickTimes == 1) {
	                float x = e.getX();
	                float y = e.getY();
	                TeighaDWGJni.markCross(x, y);
	                TeighaDWGJni.markTextFirst(x, y);

	                Toast.makeText(getApplicationContext(), "请指定信息显示位置", Toast.LENGTH_SHORT).show();
	            } else {
	                // add text 
	                float x = e.getX();
	                // The dialog's lambda uses these values when OK is pressed, after this method
	                // has returned.
	                float y = e.getY();

	                mTouchMode = NONE;
	                mnClickTimes = 0;
	                mMarkTextBtn.setSelected(false);

	                TeighaDWGJni.markCross(x, y);

	                final EditText editText = new EditText(CADViewerDwgActivity.this);
                    new AlertDialog.Builder(CADViewerDwgActivity.this).setTitle("文字标注")
                        .setView(editText)
                        .setPositiveButton("确定", (dialog, which) -> {
                            String sText = editText.getText().toString();
                            // Empty text adds nothing and leaves mbModify as it was, but the
                            // markers are still cleared and the view redrawn.
                            if(!sText.equals("")) {
                                WindowManager wm = getWindowManager();
                                DisplayMetrics dm = new DisplayMetrics();
                                wm.getDefaultDisplay().getMetrics(dm);

                                TeighaDWGJni.markTextSecond(sText, x, y, dm.heightPixels);

                                mbModify = true;
                            }

                            TeighaDWGJni.markCrossClear();

                            Message msg = Message.obtain();
                            msg.arg1 = 120;
                            mPdHandler.sendMessage( msg );
                        }).setNegativeButton("取消", (dialog, which) -> {
                        // Cancel clears the markers without asking for a redraw.
                        TeighaDWGJni.markCrossClear();

                        dialog.dismiss();
                    }).show();
	            }
	        } else if(mTouchMode == MARK_TEXT && mnViewMode == 2) {	//云线模式，文字标注
	            mnClickTimes++;

	            // A cloud takes three taps: two corner points kept in the cloud fields, then the
	            // text position.
	            if(mnClickTimes == 1) {
	                cloudX1 = e.getX();
                    cloudY1 = e.getY();
	                TeighaDWGJni.markCross(cloudX1, cloudY1);

	                Toast.makeText(getApplicationContext(), "请指定云线第二点位置", Toast.LENGTH_SHORT).show();
	            } else if(mnClickTimes == 2) {
	                cloudX2 = e.getX();
                    cloudY2 = e.getY();
	                TeighaDWGJni.markCross(cloudX2, cloudY2);

	                Toast.makeText(getApplicationContext(), "请指定批注文字位置", Toast.LENGTH_SHORT).show();
	            } else {
	                // add text 
	                float x = e.getX();
	                float y = e.getY();

	                mTouchMode = NONE;
	                mnClickTimes = 0;
	                mMarkTextBtn.setSelected(false);

	                TeighaDWGJni.markCross(x, y);

	                // The cloud is created only when OK is pressed with text entered; until then
	                // the three taps exist only as cross markers.
	                final EditText editText = new EditText(CADViewerDwgActivity.this);
			        new AlertDialog.Builder(CADViewerDwgActivity.this).setTitle("文字标注")
		                .setView(editText)
		                .setPositiveButton("确定", (dialog, which) -> {
                            String sText = editText.getText().toString();
                            if(!sText.equals("")) {
                                //调用添加批注
                                WindowManager wm = getWindowManager();
                                DisplayMetrics dm = new DisplayMetrics();
                                wm.getDefaultDisplay().getMetrics(dm);

                                // The screen height in pixels is passed as the final argument.
                                // The second cloud point is passed twice. The returned string is
                                // shown as is.
                                String sObjectHandles = TeighaDWGJni.markCloudText(sText, cloudX1, cloudY1, cloudX2, cloudY2, cloudX2, cloudY2, x, y, 0.0F, -1, 11, dm.heightPixels);

                                Toast.makeText(getApplicationContext(), sObjectHandles, Toast.LENGTH_SHORT).show();
                            }

                            TeighaDWGJni.markCrossClear();

                            Message msg = Message.obtain();
                            msg.arg1 = 120;
                            mPdHandler.sendMessage( msg );
		                }).setNegativeButton("取消", (dialog, which) -> {
                    TeighaDWGJni.markCrossClear();

                    dialog.dismiss();
                }).show();
	            }
	        } else {
	            // With no tap tool active, a single tap toggles full screen by hiding or showing
	            // the title bar and toolbar.
	            if(isFullScreen) {
	                isFullScreen = false;
	                showHideTitleBar(true);
	            } else {
	                isFullScreen = true;
	                showHideTitleBar(false);
	            }
	            mnClickTimes = 0;
	        }

	        return false;
	    }
	}

}
