/*
 * Hosts a native rendering engine in a full-screen GL view, loading one of two native builds
 * depending on NEON support and giving it the screen size, a language code and file paths. On each
 * frame the GL thread calls nativeRender with menu and back key bits, then splits the returned int
 * into an action code, a sound number and a music number, which it plays, saves as a photo or
 * thumbnail, or turns into a view intent. A worker thread waits on a shared ForEvent monitor and
 * runs nativeThreadRun once per wake-up from wakeupThread, until quit is set or the native side
 * returns false. Native state is set up once per process: a saved pid that matches the current
 * process marks a recreated activity, which skips setup and only rebuilds GL resources.
 */
package com.pelmeVia.dressRoomFree;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Calendar;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as its own EGL config chooser, context factory and renderer, so GLSurfaceView calls back
 * into this activity on its GL thread for config, context, surface and per-frame work.
 */
public class Template extends Activity implements
		GLSurfaceView.EGLConfigChooser,
		GLSurfaceView.EGLContextFactory,
		GLSurfaceView.Renderer,
		SensorEventListener 
{
	private static final String LOG_TAG = "DressRoomFree";
	private static final String STATE_TAG_PID = "com.pelmeVia.dressRoomFree:pid";
	/**
	 * EGL10 has no constant for the context client version attribute, so its value is declared
	 * here for CONTEXT_SPEC.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;
	/**
	 * Attribute/value pairs ending in EGL_NONE: asks for RGB565 colour, a 16-bit depth buffer, no
	 * alpha, stencil or multisampling, and configs that can render OpenGL ES 2.
	 */
	private static final int CONFIG_SPEC [] = {
	        EGL10.EGL_RED_SIZE,				5,
	        EGL10.EGL_GREEN_SIZE,			6,
	        EGL10.EGL_BLUE_SIZE,			5,
	        EGL10.EGL_ALPHA_SIZE,			0,
	        EGL10.EGL_DEPTH_SIZE,			16,
	        EGL10.EGL_STENCIL_SIZE,			0,
	        EGL10.EGL_SAMPLE_BUFFERS,		0,
	        EGL10.EGL_SAMPLES,				0,
	        EGL10.EGL_RENDERABLE_TYPE,		EGL_OPENGL_ES2_BIT,
	        EGL10.EGL_NONE
	};
	/**
	 * Requests an OpenGL ES 2 context; createContext passes it to eglCreateContext.
	 */
	private static final int CONTEXT_SPEC[] = {
		EGL_CONTEXT_CLIENT_VERSION,			2,
		EGL10.EGL_NONE
	};

	/**
	 * Path of the installed package file, filled by getPakagePath and joined with the files
	 * directory into the data path that nativeInitialize receives.
	 */
	private String mPakagePath;
	protected final native boolean nativeInitialize( float w, float h,int lang, String dataPath );
	protected final native void nativeMakeCall();
    protected final native void nativeTouch(int count,float x0,float y0,float x1, float y1, float x2, float y2);
	protected final native int nativeRender( int keyPressed );
	protected final native boolean nativeGLresInit();
	protected final native boolean nativeFree();
	protected final native void nativeGLresDelete();
	protected final native void nativeThreadStop();
	protected final native boolean nativeThreadInit();
	protected final native boolean nativeThreadRun(int when);
	protected final native void nativeThreadEnd();
    protected static final native void registerNativeFns();
    protected static final native boolean checkNeonSupport();
    
    protected final native void nativeRestoreState( String prevPid );
    
	static {
        // Loads the small check library first, because checkNeonSupport must be callable before
        // choosing between the NEON and non-NEON render libraries; registerNativeFns runs only
        // after one of them has loaded. Any link failure ends the process with exit code 1.
        try {
            System.loadLibrary("neonCheck");
            boolean haveNeon = checkNeonSupport();
            if (haveNeon) {
                Log.e(LOG_TAG, "Device has NEON.");
                System.loadLibrary("render");
            } else {
        	   Log.e(LOG_TAG, "Not good Device.");
        	   System.loadLibrary("renderNoNeon");
            }
            registerNativeFns();
        } catch (final UnsatisfiedLinkError e) {
            Log.e(LOG_TAG, "Could not load native library");
            e.printStackTrace();
            System.exit(1);
        }
	    g_rotYdelta = 0.0f;
	    g_rotY = 0.0f;
	}
	
	/**
	 * Called from onCreate before anything reads mPakagePath; a lookup failure is rethrown as a
	 * RuntimeException, so creation stops there.
	 */
	protected void getPakagePath() {
		PackageManager pm = getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo("com.pelmeVia.dressRoomFree",0);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}	
		mPakagePath = ai.sourceDir;
	}
	
    private SensorManager sensorManager = null;
    
    private GLSurfaceView mSurfaceView;

	private MediaPlayer mPlayer;
	private SoundPool mSp;
	/**
	 * Sound pool IDs in load order; a sound number n returned by nativeRender plays entry n-1.
	 */
	private int mSoundID[];
	/**
	 * True when native state already exists in this process, either from a matching saved pid or
	 * after the first onSurfaceCreated; it stops nativeInitialize from running twice.
	 */
	private boolean mResumed = false;
	private String mLanguage;
	/**
	 * Set only in onDestroy; the worker checks it after each wake-up and leaves its loop when it
	 * is true.
	 */
	private boolean mThreadQuit = false;
	private boolean mThreadLive = false;
	private boolean mThreadWaiting = false;
	private ForThread mThread;
	private ForEvent mThreadEvent;
	/**
	 * Written by wakeupThread under the monitor and passed to nativeThreadRun on the next wake-up.
	 */
	private int mPointer;
	private int mLastMusicNum = -1;
	private boolean mMenuKey = false;
	private boolean mBackKey = false;
	private boolean mMusicPaused;

	class pos {
		public float x;
		public float y;
	}
	/**
	 * Three reusable pointer slots; onTouchEvent fills at most three of them and always sends all
	 * three to nativeTouch.
	 */
	private pos mPos[];
	private int mPosCount;

	class ForEvent {
		int eventNum = 0;
	}
	
	/**
	 * Worker that calls nativeThreadInit once, then runs nativeThreadRun once per notify, and
	 * calls nativeThreadEnd when it stops; mThreadLive tracks its lifetime for onDestroy.
	 */
	class ForThread extends Thread {
		ForEvent mEvent;

		ForThread(ForEvent event) {
			mEvent = event;
		}
		
		public void run()
		{
			mThreadLive = true;
			nativeThreadInit();
    		Log.e(LOG_TAG, "Thread Begin !!");
			for (;;) {
				try {
					// Set under the monitor before waiting; wakeupThread checks and clears it
					// there, so it notifies only a parked thread.
					synchronized(mEvent) {
						mThreadWaiting = true;
						mEvent.wait();
					}
				} catch(final InterruptedException e) {
				}
				mThreadWaiting = false;
				if (mThreadQuit)
					break;
				// A false return from the native side ends the worker just as mThreadQuit does.
				if (!nativeThreadRun(mPointer)) {
					break;
				}
			}
			nativeThreadEnd();
			mThreadLive = false;
    		Log.e(LOG_TAG, "Thread End !!");
		}
	}
	
	/**
	 * Returns false without storing when the worker is busy, so a request made during a run is
	 * dropped, not queued; on success mPointer holds the value for the next run.
	 */
	boolean wakeupThread(int when) {
		synchronized(mThreadEvent) {
			if (mThreadWaiting) {
				mThreadWaiting = false;
				mPointer = when;
				mThreadEvent.notify();
				return true;
			}
		}
		return false;
    }

    protected void onCreate( final Bundle icicle ) {
    	mLanguage = Locale.getDefault().getDisplayLanguage();
        super.onCreate( icicle );

        getPakagePath();
        
        mResumed = false;
		// A pid saved by onSaveInstanceState that equals the current pid means this process still
		// holds native state, so the worker starts here and onSurfaceCreated skips
		// nativeInitialize.
		if (icicle != null && icicle.getInt(STATE_TAG_PID) == android.os.Process.myPid()) {	
			mResumed = true;
		}

		mPos = new pos[3];
		for(int t=0;t<3;t++) {
			mPos[t] = new pos();
		}
		mPosCount = 0;

		RelativeLayout layout = new RelativeLayout(this);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mSurfaceView = new GLSurfaceView(this);
        mSurfaceView.setEGLConfigChooser(this);
        mSurfaceView.setEGLContextFactory(this);
        mSurfaceView.setRenderer(this);
        mSurfaceView.setKeepScreenOn(true);

        adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest();
        adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
        adView.loadAd(adRequest);

        layout.addView(mSurfaceView);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(adView, params);
        setContentView(layout);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mThreadEvent = new ForEvent();
		mThread = new ForThread(mThreadEvent);
		// For a fresh start the worker is started in onSurfaceCreated instead, after
		// nativeInitialize.
		if (mResumed)
			mThread.start();
		// Allows up to four sounds to play at once on the music stream.
		mSp = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		
		mSoundID = new int[6];
		mSoundID[0] = mSp.load(this, R.raw.click, 1);
		mSoundID[1] = mSp.load(this, R.raw.select, 1);
		mSoundID[2] = mSp.load(this, R.raw.drawer, 1);
		mSoundID[3] = mSp.load(this, R.raw.camera,1);
		mSoundID[4] = mSp.load(this, R.raw.wastebin, 1);
		mSoundID[5] = mSp.load(this, R.raw.play, 1);
		mPlayer = new MediaPlayer();
    }

    public boolean onTouchEvent(MotionEvent event){
	
    	// Pointers past the third are ignored; unused slots keep their earlier coordinates, and
    	// the count tells the native side how many are valid.
    	mPosCount = event.getPointerCount();
    	if (mPosCount > 3)
    		mPosCount=3;
    	for(int t=0;t<mPosCount;t++) {
    		mPos[t].x = event.getX(t);
    		mPos[t].y = event.getY(t);
    	}

    	// When the last finger lifts, the count becomes 0 so the native side sees no contact,
    	// though the slots still carry the final positions.
    	switch (event.getAction() & MotionEvent.ACTION_MASK)
    	{
    	case MotionEvent.ACTION_UP:
    		mPosCount = 0;
    	}

    	 nativeTouch(mPosCount,mPos[0].x, mPos[0].y,mPos[1].x, mPos[1].y,mPos[2].x, mPos[2].y);
    	 
    	 return true;
    }

    // Sensor Callbacks

    @Override
    public void onSensorChanged( final SensorEvent event ) {
        synchronized( this ) {
            event.sensor.getType();
        }
    }

    @Override
    public void onAccuracyChanged( final Sensor sensor, final int accuracy ) {
    }

    @Override
    protected void onResume() {
        mSurfaceView.onResume();

        super.onResume();

        if( sensorManager == null )
            sensorManager = (SensorManager) getSystemService( SENSOR_SERVICE );

        
        if (mMusicPaused)
        	mPlayer.start();
    }
    
    /**
     * Scores each matching config as the sum of its colour, alpha, depth and stencil bits, raises
     * the score when multisampling is on, and adds 9999 for any caveat; the lowest score wins.
     * Returns null when no config matches.
     */
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
    {
        int[] num_config = new int[1];
        EGLConfig configs[] = new EGLConfig[16];
        egl.eglChooseConfig(display, CONFIG_SPEC, configs, 16, num_config);
        int bestdiff = 99999;
        EGLConfig best = null;
        int value[] = new int[1];
        
        for (int i=0; i < num_config[0]; i++) {
        	EGLConfig cc = configs[i];
        	int diff = 0;
        	egl.eglGetConfigAttrib(display, cc, EGL10.EGL_RED_SIZE, value);
        	diff = diff + value[0];
        	egl.eglGetConfigAttrib(display, cc, EGL10.EGL_GREEN_SIZE, value);
        	diff = diff + value[0];
        	egl.eglGetConfigAttrib(display, cc, EGL10.EGL_BLUE_SIZE, value);
        	diff = diff + value[0];
        	egl.eglGetConfigAttrib(display, cc, EGL10.EGL_ALPHA_SIZE, value);
        	diff = diff + value[0];
        	egl.eglGetConfigAttrib(display, cc, EGL10.EGL_DEPTH_SIZE, value);
        	diff = diff + value[0];
        	egl.eglGetConfigAttrib(display, cc, EGL10.EGL_STENCIL_SIZE, value);
        	diff = diff + value[0];	
        	egl.eglGetConfigAttrib(display, cc, EGL10.EGL_SAMPLE_BUFFERS, value);
        	int SampleBuf = value[0];	
        	egl.eglGetConfigAttrib(display, cc, EGL10.EGL_SAMPLES, value);
        	// For example, a plain RGB565 config with 16-bit depth scores 5+6+5+0+16+0 = 32; with
        	// one sample buffer and 4 samples it becomes 32 + 32*1*4 = 160, so configs without
        	// multisampling win.
        	diff = diff + diff * SampleBuf * value[0];	
        	// Penalize configs that carry a caveat
        	egl.eglGetConfigAttrib(display, cc, EGL10.EGL_CONFIG_CAVEAT, value);
        	if (value[0] != EGL10.EGL_NONE)
        		diff = diff + 9999; 
        	if (diff < bestdiff) {
        		bestdiff = diff;
        		best = cc;
        	}
        }
        return best;
    }

    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
    {
        // No shared context; CONTEXT_SPEC selects an ES 2 client version.
        return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, CONTEXT_SPEC);
    }

    public void onSurfaceCreated( GL10 gl,EGLConfig config ) {
    	mWidth = mSurfaceView.getWidth();
    	mHeight = mSurfaceView.getHeight();
    	
		// Runs only on the first surface of a process; later surfaces, and recreated activities,
		// go straight to nativeGLresInit.
		if (!mResumed) {
    		
			nativeMakeCall();
			String dataPath = getFilesDir().getAbsolutePath();
			// Language code 0 when the default locale's display language equals the literal shown,
			// otherwise 1.
			int lang = mLanguage.equals("한국어")? 0:1;
			// The data path has the form "<package file>:<files dir>/"; a failure is only logged
			// and startup continues.
			if (!nativeInitialize( mWidth, mHeight, lang, mPakagePath + ":" + dataPath + "/" )) {
				Log.e( LOG_TAG, "Error initializing GL state" );
			}
			// Before returning, the GL thread pauses 100 ms after starting the worker.
			mThread.start();

			try {
				Thread.sleep(100);
			} catch(final InterruptedException e) {
			}
			mResumed = true;
		}
		// Runs on every surface creation, because GL resources belong to the current context and
		// must be rebuilt whenever the context is recreated.
		nativeGLresInit();
    }

    public void onSurfaceChanged( GL10 gl, int width, int height ) {
    }
    
    private int mWidth;
    private int mHeight;
    static float g_rotYdelta;
    static float g_rotY;
    
    public void onDrawFrame( GL10 gl ) {
    	int controlValue = 0;
    	// Key flags are set on the UI thread and consumed here on the GL thread; each press
    	// becomes one bit for a single frame: 0x01 for menu, 0x02 for back.
    	if (mMenuKey) {
    		controlValue |= 0x01;
    		mMenuKey = false;
    	}
    	if (mBackKey) {
    		controlValue |= 0x02;
    		mBackKey = false;
    	}
        // A whole value of 99 ends the activity. Other values pack three bytes: bits 0-7 are an
        // action, 8-15 a sound number, and 16-23 a music number. For example, 0x020301 is action 1
        // (save photo), sound 3 (the drawer sound) and music 2 (the room background track).
        int oriResult = nativeRender(controlValue);
        if (oriResult == 99) {	// Exit 
        	finish();
        }
        
        
        int result = oriResult & 0xff;
        int soundNum = (oriResult >> 8) & 0xff;
        int musicNum = (oriResult >> 16) & 0xff;
        
        if (soundNum != 0)
        	mSp.play(mSoundID[soundNum-1], 0.5f, 0.5f, 0, 0, 1.0f);
        if (musicNum != 0) {
        	Log.e(LOG_TAG,"Music play start "+musicNum);
        	// The native side may report the same track on every frame, so the player is rebuilt
        	// only when the number changes.
        	if (mLastMusicNum != musicNum) {
        		if (mPlayer.isPlaying() == true)
        		{
        			mPlayer.stop();
        		}
        		// Music number 99 stops the current track and starts none; numbers other than 1, 2
        		// and 99 stop playback without starting anything.
        		if (musicNum != 99) {
        			mPlayer.reset();
        			AssetFileDescriptor afd = null;
        			switch (musicNum) {
        			case 1:
        				afd = getResources().openRawResourceFd(R.raw.bg);
        				break;
        			case 2:
        				afd = getResources().openRawResourceFd(R.raw.roombg);
        				break;
        			}
        			if (afd != null) {
        				try {
        					mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        					afd.close();
        					// A failure in setting the source or preparing is swallowed, and the
        					// player is still told to loop and start.
        					mPlayer.prepare();
        				}
        				catch(Exception e) {
        				}
        				mPlayer.setLooping(true);
        				mPlayer.start();
        			}
        		}
        		mLastMusicNum = musicNum;
        	}
        }
        	
        // Action 1 saves the full frame as a JPEG; 100 or above saves a thumbnail PNG numbered by
        // result-100. Both need the frame read back first.
        if( (result == 1) || (result >= 100) ) {
	    	int size = mWidth*mHeight;

	    	// Reads the frame as RGBA bytes into native-order ints; on a little-endian device each
	    	// int ends up as A,B,G,R from high to low, while setPixels reads ARGB, so red and blue
	    	// arrive swapped.
	    	IntBuffer buf = ByteBuffer.allocateDirect(size*4).order(ByteOrder.nativeOrder()).asIntBuffer();
	    	gl.glReadPixels( 0, 0, mWidth, mHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf );
	    	int[] data = new int[ size ];
	    	buf.get( data );
	    	
	    	Bitmap bitmap = Bitmap.createBitmap( mWidth, mHeight, Bitmap.Config.RGB_565 );
	    	// GL rows start at the bottom, so writing from the last row with a negative stride
	    	// flips the image: with a width of 480 and a height of 800, the first GL row lands at
	    	// offset 480*799.
	    	bitmap.setPixels( data, size - mWidth, -mWidth, 0, 0, mWidth, mHeight );

	    	data = null;
	    	
	    	short[] sdata = new short[size];
	    	short[] tdata = new short[127*126];
	    	ShortBuffer sbuf = ShortBuffer.wrap(sdata);
	    	bitmap.copyPixelsToBuffer(sbuf);
	    	
	    	// Swap the red and blue fields of each RGB565 pixel
	    	for(int xx=0;xx<size;xx++) {
    			int pix = sdata[xx];
    			// For example, a pure-red field 0xF800 becomes 0x001F and the green bits 0x07E0
    			// stay put, undoing the swap the readback introduced.
    			pix = (pix & 0x001f) << 11 | (pix & 0x07E0) | (pix & 0xF800) >> 11;
    			sdata[xx] = (short)pix;
	    	}
	    	// Copy a 126x127 thumbnail region around the upper center
	    	int x = mWidth / 2;
	    	// The centre is half the width across and 187/1280 of the height down; on a 720x1280
	    	// surface that is (360, 187), so the copy starts at column 297 and row 123.
	    	int y = mHeight * 187 / 1280;
	    	int startx = x - (127/2);
	    	int starty = y - (128/2);
	    	int j = 0;
	    	for(int i=0;i<127;i++) {
	    		// Each of the 127 rows copies 126 pixels from the surface row, filling tdata row
	    		// by row, so index = row*126 + column, which matches the 126-wide, 127-tall bitmap
	    		// built later.
	    		int ii = mWidth * (i+starty) + startx;
	    		for(int jj=0;jj<126;jj++) {
	    			tdata[j++] = sdata[ii + jj];
	    		}
	    	}
	    	ShortBuffer tbuf = ShortBuffer.wrap(tdata);
	    	sbuf.rewind();
	    	// Writes the colour-corrected pixels back so the saved JPEG has the right colours.
	    	bitmap.copyPixelsFromBuffer(sbuf);
	    	
	    	if (result == 1) {
		    	try {
		    		String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		    		Calendar oCalendar = Calendar.getInstance();
		    		// The name uses two-digit year, month, day, hour, minute and second, so shots
		    		// taken in the same second share a name.
		    		String fileName = String.format( "DressCoCo_%02d%02d%02d_%02d%02d%02d.jpg",oCalendar.get(Calendar.YEAR)%100,
		    			oCalendar.get(Calendar.MONTH)+1, oCalendar.get(Calendar.DATE),oCalendar.get(Calendar.HOUR_OF_DAY),
		    			oCalendar.get(Calendar.MINUTE),oCalendar.get(Calendar.SECOND));
		    		String path = sdPath + "/DCIM/Camera/" + fileName;
		    		new File(path).getParentFile().mkdirs();
		    		FileOutputStream fos = new FileOutputStream(path);
		    		bitmap.compress(Bitmap.CompressFormat.JPEG,100,fos);
		    		fos.flush();
		    		fos.close();
		    		
		    		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		    		Uri uri = Uri.parse("file://"+path);
		    		intent.setData(uri);
		    		sendBroadcast(intent);
		    	}
		    	catch(Exception e)
		    	{	Log.e(LOG_TAG, "Could not save the photo: " + e); }
	    	}
	    	else if (result >= 100) {
		    	bitmap = Bitmap.createBitmap( 126, 127, Bitmap.Config.RGB_565 );
		    	tbuf.rewind();
	    		bitmap.copyPixelsFromBuffer(tbuf);
		    	try {
		    		String dataPath = getFilesDir().getAbsolutePath();
		    		// For example, result 105 writes "/05.png" in the app's files directory.
		    		String fileName = String.format( "/%02d.png",result-100);
		    		String path = dataPath + fileName;
		    		FileOutputStream fos = new FileOutputStream(path);
		    		bitmap.compress(Bitmap.CompressFormat.PNG,100,fos);
		    		fos.flush();
		    		fos.close();
		    	}
		    	catch(Exception e) {
				  // Error
				}
				// After saving a thumbnail, renders once more with no key bits; that return value
				// is not decoded.
				nativeRender( 0 );
	    	}
    	} else if (result == 2) {	// Facebook
    		// Actions 2 to 4 each open a fixed URI through a view intent.
    		Uri uri = Uri.parse("http://www.facebook.com/ExamplePage");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
    	} else if (result == 3) {
    		Uri uri = Uri.parse("market://details?id=com.pelmeVia.dressRoom");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
    	} else if (result == 4) {
    		Uri uri = Uri.parse("market://details?id=com.pelmeVia.dc2");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
    	}
    }
    
    /**
     * Menu and back key presses are consumed here and passed to the native side through
     * onDrawFrame, so back does not close the activity; only a render result of 99 does.
     */
    public boolean onKeyDown( final int keyCode, final KeyEvent event ) {
    	if( event.getAction() == KeyEvent.ACTION_DOWN ) {
    		switch( keyCode ) {
	      	case KeyEvent.KEYCODE_MENU:
	      		mMenuKey = true;
	      		return true;
	      	case KeyEvent.KEYCODE_BACK:
	      		mBackKey = true;
	      		return true;
    		}
    	}
    	super.onKeyDown( keyCode, event );
    	return false;
    }

       
    @Override
	protected void onPause() {
        mSurfaceView.onPause();
        adView.stopLoading();

        super.onPause();
            
        if( sensorManager != null ) {
            sensorManager.unregisterListener( this );
            sensorManager = null;
        }
        
		// Records whether music was playing so that onResume restarts only a track that this pause
		// interrupted.
		if (mPlayer.isPlaying() == true)
		{
    		mPlayer.pause();
    		mMusicPaused = true;
		}
		else
			mMusicPaused = false;
    }

    /**
     * GL resources are deleted before the context is destroyed, while the context they belong to
     * still exists.
     */
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
    	nativeGLresDelete();
        egl.eglDestroyContext(display, context);
    }

    @Override
	protected void onSaveInstanceState(final Bundle outState) {

        // Saves this process's pid so onCreate can tell whether native state survived.
        outState.putInt(STATE_TAG_PID, android.os.Process.myPid() );

        super.onSaveInstanceState(outState);
	}
    
    @Override
	protected void onDestroy() {
		// Order matters. Quit is set first, then the native thread is stopped, and the worker is
		// notified every 10 ms until it has ended. A single notify could arrive before it waits.
		// nativeFree runs only after that, and only when finishing: an instance recreated in this
		// process keeps the native state and starts its own worker.
		mThreadQuit = true;
		Log.e(LOG_TAG,"Thread Destroy !!");
		nativeThreadStop();
		// Keeps notifying until the worker clears mThreadLive on exit, since it may not yet have
		// reached wait when a notify is sent.
		while(mThreadLive) {
			synchronized(mThreadEvent) {
	    		mThreadEvent.notify();
			}
			try {
				Thread.sleep(10);
			} catch(final InterruptedException e) {
			}
		}
		if( isFinishing() && !nativeFree() )
			Log.e( LOG_TAG, "Error destroying GL state" );

        if( sensorManager != null ) {
            sensorManager.unregisterListener( this );
            sensorManager = null;
        }

        adView.destroy();
        
        super.onDestroy();

        // Audio players are released after the worker has ended and native state has been freed.
        if (mPlayer != null) {
        	mPlayer.release();
        	mPlayer = null;
        }
        mSp.release();
		try {
			Thread.sleep(500);
		} catch(final InterruptedException e) {
		}
	}

	protected AdView adView;
	private final int SHOW_ADS = 1;
	private final int HIDE_ADS = 0;
	/**
	 * Created while the activity is constructed, so its messages run on that thread; showAds can
	 * therefore be called from any thread, and the banner's visibility changes only in
	 * handleMessage.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_ADS:
			{
				adView.setVisibility(View.VISIBLE);
				break;
			}
			case HIDE_ADS:
			{
				adView.setVisibility(View.GONE);
				break;
			}

			}
		}
	};

	/**
	 * Posts SHOW_ADS (1) or HIDE_ADS (0), which makes the banner visible or GONE; nothing is
	 * removed from the layout.
	 */
	public void showAds(boolean show) {
		handler.sendEmptyMessage(show ? SHOW_ADS : HIDE_ADS);
	}
}
