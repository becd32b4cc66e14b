/*
 * Shows a full-screen camera preview and takes a photo when the shutter is pressed or when the
 * matching tag reports "Alert=True". startPreview opens the camera once the preview surface exists
 * and the camera permission is granted. It is called from surfaceCreated or, after a pause or the
 * permission prompt, from onResume. stopPreview releases the camera on pause and on surface loss,
 * and a null _camera marks it as closed. A shot runs autofocus and then the capture callback,
 * which restarts the preview and, one second later, decodes, rotates and writes the image and asks
 * the media scanner to index it.
 */
package cn.dalbenor.finditalarm.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.dalbenor.finditalarm.MainService;
import cn.dalbenor.finditalarm.R;
import cn.dalbenor.finditalarm.data.Const;
import cn.dalbenor.finditalarm.db.DBTable_MyTags;
import cn.dalbenor.finditalarm.utils.Mp3;
import cn.dalbenor.finditalarm.utils.PermissionUtils;
import cn.dalbenor.finditalarm.utils.Utils;
import cn.dalbenor.lib.PathHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class Activity_takePhoto extends Activity_base implements SurfaceHolder.Callback,OnClickListener
{
	/**
	 * Used for toasts and the media-scan broadcast, including from inside the delayed save
	 * runnable.
	 */
	Context mContext=this;
	SurfaceHolder _surfaceHolder;
	Camera _camera;
	Button _bnTakePhoto;
	ImageView iv_imageCategory;
	ImageView _ivTakePhoto;
	ImageView back;
	ImageView iv_selectCamera;
	ImageView iv_selectFlashLight;
	SurfaceView _svCameraPreview;
	Camera.Parameters inintialCameraParameters=null;
	/**
	 * Index passed to Camera.open; onCreate replaces the initial 1 with the first back-facing
	 * camera, or -1 when there is none, and changeCamera cycles it.
	 */
	int _cameraIndex=1;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed, so onResume reopens the camera only
	 * while a surface exists to draw on.
	 */
	boolean _isSurfaceCreated=false;
	/**
	 * Rotation in degrees handed to setDisplayOrientation by adjustCameraOrientationForDisplay.
	 */
	int _orientationDisplay =90;
	
	/**
	 * All three are requested together in onCreate, but only CAMERA is checked again before the
	 * camera is opened.
	 */
	String[] _cameraPermissions=new String[]{
			Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE
	};
	
	/**
	 * Sent with the permission request so the result can be matched to it.
	 */
	final int PERMISSION_REQUEST_CODE_CAMERA=100;
	
	String _tagMac, _tagName;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		/*Check and request the camera and storage runtime permissions*/
		PermissionUtils.checkAndRequestMorePermissions(this,_cameraPermissions,PERMISSION_REQUEST_CODE_CAMERA);
		super.onCreate(savedInstanceState);
		// Without a MAC extra _tagMac stays null, which makes onTagData accept any saved tag.
		_tagMac=getIntent().hasExtra(Const.KEY_DEVICES_MAC) ? getIntent().getStringExtra(Const.KEY_DEVICES_MAC) : null;
		_tagName=getIntent().hasExtra(Const.KEY_DEVICES_NAME) ? getIntent().getStringExtra(Const.KEY_DEVICES_NAME) : "LOVE";

		// Window features must be requested before setContentView, so these calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	
		setContentView(R.layout.activity_camera);
		initView();
		
		// The shutter icon starts hidden; the visible shutter is btn_recordVideo, and onTagData
		// still triggers the icon through performClick.
		_ivTakePhoto.setVisibility(View.INVISIBLE);
		// Only picks the index; the camera itself is opened later, once the surface appears.
		selectBackCamera();
	}
	
	/**
	 * Find-phone is disabled while the camera screen is shown
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Skipped when no service instance exists.
		if(MainService.sharedInstance()!=null)
			MainService.sharedInstance().EnableFindPhone(false);
		// The camera released in onPause is opened again while the surface is still there (the
		// screen was only covered, e.g. by the permission prompt); a new surface opens it in
		// surfaceCreated.
		if(_isSurfaceCreated && _camera==null && !startPreview())
			closeTakePhoto();
	}

	protected void onPause()
	{
		super.onPause();
		if(MainService.sharedInstance()!=null)
			MainService.sharedInstance().EnableFindPhone(true);
		
		// Releases the camera while this screen is paused; onResume or surfaceCreated opens it
		// again.
		stopPreview();
	}
	
	void initView()
	{
		back = (ImageView) findViewById(R.id.iv_back);
		iv_selectCamera = (ImageView) findViewById(R.id.iv_selectCamera);
		iv_selectCamera.setOnClickListener(this);
		iv_selectCamera.setVisibility(View.INVISIBLE);
		
		iv_selectFlashLight = (ImageView) findViewById(R.id.iv_selectFlashLight);
		iv_selectFlashLight.setOnClickListener(this);
		
		iv_imageCategory = (ImageView) findViewById(R.id.iv_imageCatagory);
		_svCameraPreview = (SurfaceView)findViewById(R.id.surfaceView);
		_surfaceHolder = _svCameraPreview.getHolder();
		_surfaceHolder.addCallback(this);
		_surfaceHolder.setKeepScreenOn(true);
		_surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// This button and _ivTakePhoto both reach the same shutter branch of onClick.
		_bnTakePhoto=(Button) findViewById(R.id.btn_recordVideo);
		_bnTakePhoto.setBackgroundResource(R.drawable.button_paizhao_dianji);
		_bnTakePhoto.setOnClickListener(this);
		_ivTakePhoto=(ImageView) findViewById(R.id.iv_takePhoto);
		_ivTakePhoto.setImageResource(R.drawable.xiangji);
		_ivTakePhoto.setOnClickListener(this);
		View tv_Time=findViewById(R.id.tv_time);
		tv_Time.setVisibility(View.INVISIBLE);
		back.setOnClickListener(this);
	}
	
	
	void changeCamera()
	{
		// Example: with two cameras, index 1 becomes 2, which wraps to 0; the open camera is then
		// closed and reopened on the new index.
		_cameraIndex++;
		if(_cameraIndex>=Camera.getNumberOfCameras())
			_cameraIndex=0;
		stopPreview();
		startPreview();
	}

	/**
	 * Both facing directions get 90 degrees, and startPreview later sets the display orientation
	 * again from the current configuration.
	 */
	void adjustCameraOrientationForDisplay()
	{
		CameraInfo info = new CameraInfo(); 
		Camera.getCameraInfo(_cameraIndex, info);  
		
		if (info.facing == CameraInfo.CAMERA_FACING_BACK)  
		{ 
			_orientationDisplay =90;
		}

		else if (info.facing == CameraInfo.CAMERA_FACING_FRONT) 
		{
			_orientationDisplay =90;
		}
		
		_camera.setDisplayOrientation(_orientationDisplay);
	}
	
	/**
	 * Returns the first back-facing camera index, or -1 when none is found.
	 */
	int getBackCameraIndex()
	{
		for(int cameraIndex=0; cameraIndex<Camera.getNumberOfCameras(); cameraIndex++)
		{
			CameraInfo info = new CameraInfo(); 
			Camera.getCameraInfo(cameraIndex, info);  
			if (info.facing == CameraInfo.CAMERA_FACING_BACK)  
			{ 
				return cameraIndex;
			}
		}
		
		return -1;
	}
	
	void selectBackCamera()
	{
		_cameraIndex=getBackCameraIndex();
	}
	
	/**
	 * Returns false when the camera cannot be opened or attached to _surfaceHolder, and callers
	 * then close the screen. It needs an existing surface, because the preview is bound to it.
	 */
	boolean startPreview()
	{
		 try
		 {
			// When opening throws, the method reports false and _camera keeps its previous value.
			_camera=Camera.open(_cameraIndex);
		} catch (Exception e)
		{
			return false;
		}
		adjustCameraOrientationForDisplay();
		try 
		{
			_camera.setPreviewDisplay(_surfaceHolder);
			Parameters parameters=_camera.getParameters();
			parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			// Height and width are swapped to compare landscape camera sizes with a portrait view;
			// e.g. a 1080x1920 view gives a target ratio of 1920/1080 and picks a 1920x1080
			// preview size.
			Camera.Size previewSize=getOptimalPreviewSize(parameters.getSupportedPreviewSizes(),_svCameraPreview.getHeight(), _svCameraPreview.getWidth());
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			//用于输出 的JPEG图片大小: 1024x768 where the camera offers it, else the camera's own
			for(Size size : parameters.getSupportedPictureSizes())
				if(size.width==1024 && size.height==768)
					parameters.setPictureSize(1024, 768);
			_camera.setParameters(parameters);
			
		} catch (IOException e) 
		{
			Toast.makeText(mContext, "_camera.setPreviewDisplay(_surfaceHolder)  failed",Toast.LENGTH_SHORT).show();
			return false;
		}
		// Overrides the orientation set by adjustCameraOrientationForDisplay: 90 in portrait, 0 in
		// landscape.
		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			_camera.setDisplayOrientation(90);
		} else
		{
			_camera.setDisplayOrientation(0);
		}
		
		 _camera.startPreview();
		_camera.cancelAutoFocus();
		
		return true;
	}
	
	void takePictrue() 
	{
		// The picture is taken in the focus callback whether or not focus succeeded; takePictrue
		// itself returns at once.
		_camera.autoFocus(new AutoFocusCallback() 
		{
			public void onAutoFocus(boolean success, Camera camera) 
			{
				Mp3.play(R.raw.camera_click, false);
				camera.takePicture(null, null, OnPictureTaken);
				camera.cancelAutoFocus();
			}
		});	
	}

	/**
	 * Reapplies the focus mode and the preview size to match the new surface dimensions.
	 */
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) 
	{
		_surfaceHolder=surfaceholder;
		
		// Without the camera permission yet, the camera is opened in onResume after the grant.
		if(_camera==null && !PermissionUtils.checkPermission(this, Manifest.permission.CAMERA))
			return;
		// With the permission granted but no open camera, opening failed, so the occupied message
		// is shown and the screen closes.
		if(_camera==null)
		{
			Utils.showToast(this, getResources().getString(R.string.camera_is_occupied));
			finish();
			return;
		}
		
		Parameters parameters=_camera.getParameters();
		parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		Camera.Size previewSize=getOptimalPreviewSize(parameters.getSupportedPreviewSizes(),_svCameraPreview.getHeight(), _svCameraPreview.getWidth());
		parameters.setPreviewSize(previewSize.width, previewSize.height);
		_camera.setParameters(parameters);
	}

	public void surfaceCreated(SurfaceHolder surfaceholder) 
	{
		_surfaceHolder=surfaceholder;
		_isSurfaceCreated=true;
		// The prompt from onCreate is still open: onResume opens the camera once it is answered.
		if(!PermissionUtils.checkPermission(this, Manifest.permission.CAMERA))
			return;
		if(!startPreview())
		{
			closeTakePhoto();
		}
	}

	/**
	 * Does nothing when no camera is open. Setting _camera to null is what onResume,
	 * surfaceChanged and the picture callback test for.
	 */
	void stopPreview()
	{
		if(_camera!=null)
		{
			_camera.stopPreview();
			_camera.setPreviewCallback(null);
			_camera.release();
			_camera=null;
		}
	}
	
	void closeTakePhoto()
	{
		stopPreview();
		finish();
	}
	
	public void surfaceDestroyed(SurfaceHolder surfaceholder)
	{
		stopPreview();
		_isSurfaceCreated=false;
	}

	/**
	 * Returns a new bitmap rotated by angle degrees, with filtering; e.g. 90 turns a 1024x768
	 * capture into 768x1024.
	 */
	public Bitmap rotaingImageView(int angle, Bitmap bm)
	{
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}
	
	/**
	 * Stops the preview, schedules the save for one second later on the main thread, and restarts
	 * the preview at once, so the preview runs again before the file is written.
	 */
	Camera.PictureCallback OnPictureTaken = new Camera.PictureCallback(){

		@Override
		public void onPictureTaken(final byte[] data, Camera camera) 
		{
			if(_camera!=null)
			{
				_camera.stopPreview();
			}
			
			Handler handler=new Handler(Looper.getMainLooper()); 
			handler.postDelayed(new Runnable() 
			{ 
				@Override 
				public void run() 
				{
					Bitmap bMap=null;
					try
					{
						bMap=BitmapFactory.decodeByteArray(data, 0, data.length);
						// A fixed 90-degree turn for every camera, matching the portrait display
						// orientation.
						bMap=rotaingImageView(90,bMap);
					}
					catch (Exception e)
					{
						if(bMap!=null)
							bMap.recycle();
						Toast.makeText(mContext, "decode photo data failed !", Toast.LENGTH_SHORT).show();
						return;
					}
					
					try
					{
						String path=PathHelper.getPhotoFolderPath()+"/";
						// The file is named after the current time in milliseconds, and its
						// content is JPEG at quality 100 whatever the extension says.
						String name=System.currentTimeMillis()+".png";
						File mediaImage=new File(path+name);
						try(BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(mediaImage)))
						{
							bMap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
							bos.flush();
						}
						bMap.recycle(); 
						// Asks the media scanner to index the new file so that it shows up in
						// media listings.
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); 
						Uri contentUri = Uri.fromFile(mediaImage); 
						mediaScanIntent.setData(contentUri); 
						mContext.sendBroadcast(mediaScanIntent);
					}
					catch (Exception e)
					{
						bMap.recycle();
						Toast.makeText(mContext, "save photo failed !", Toast.LENGTH_SHORT).show();
					}
				} 
			},1000);
			
			
			
			if(_camera!=null)
			{
				_camera.startPreview();
			}
		}
	};
	
	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.btn_recordVideo:
			case R.id.iv_takePhoto:
				// takePictrue only starts autofocus, so the icon is enabled again before the
				// picture is taken. Exceptions, for example when no camera is open, are swallowed.
				_ivTakePhoto.setEnabled(false);
				try
				{
					takePictrue();
				}
				catch(Exception e)
				{
					
				}
				_ivTakePhoto.setEnabled(true);
			break;
			case R.id.iv_back:
				closeTakePhoto();
			break;
			case R.id.iv_selectCamera:
				changeCamera();
				break; 
			case R.id.iv_selectFlashLight:
				// Only swaps the icon; no camera flash mode is changed here.
				iv_selectFlashLight.setImageResource(R.drawable.shanguangdeng_guanbi);
				break; 
			default:
			break;
		}
		
	}

	Toast toast;
	long _tmLastTagData=0;
	@Override
	public void onTagData(String macAddr, byte[] rawData, String text)
	{
		super.onTagData(macAddr, rawData, text);
		// Only data from the tag this screen was opened for can trigger the shutter. Opened without
		// a tag (from the tag list), the button of any saved tag triggers it.
		if(_tagMac==null ? DBTable_MyTags.exist(macAddr) : macAddr.equalsIgnoreCase(_tagMac))
		{
			// Only the exact text "Alert=True" triggers the shutter; other tag messages are
			// ignored.
			if(text.equals("Alert=True") )
			{
				long tm=System.currentTimeMillis();
				// Alerts less than 500 ms after the last accepted one are dropped; e.g. one
				// accepted at 1000 means 1300 is ignored and 1600 is accepted. The first alert
				// always passes, because _tmLastTagData starts at 0.
				if(tm-_tmLastTagData>500)
				{
					_ivTakePhoto.performClick();
					_tmLastTagData=System.currentTimeMillis();
				}
			}
		}
	}
	
	/**
	 * Reuses one toast: a new message cancels the one on screen and replaces its text, so messages
	 * don't queue up.
	 */
	public void showMsg(String msg) {
	    if (toast == null) {
	    	toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
	    } else {
	    	toast.cancel();
	    	toast.setText(msg);
	    }

	    toast.show();
	}
	
	// Picks the size closest in height to h whose aspect ratio matches w/h, else the closest in height
	private Size getOptimalPreviewSize(List<Size> sizes, int w, int h)
	{
	  // Allowed gap between width/height ratios; e.g. 1.70 against 1.78 passes, while 1.33 against
	  // 1.78 does not.
	  final double ASPECT_TOLERANCE = 0.1;
	  double targetRatio = (double) w / h;
	  if (sizes == null) return null;
	 
	  Size optimalSize = null;
	  double minDiff = Double.MAX_VALUE;
	 
	  for (Size size : sizes) 
	  {
	    double ratio = (double) size.width / size.height;
	    if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
	    if (Math.abs(size.height - h) < minDiff) 
	    {
	      optimalSize = size;
	      minDiff = Math.abs(size.height - h);
	    }
	  }
	 
	  // Example: with a target ratio of 1.78 and h of 1080, and only 640x480 and 1280x960 offered,
	  // both fail the ratio test and 1280x960 wins with a height gap of 120. An empty list returns
	  // null.
	  if (optimalSize == null) 
	  {
	    minDiff = Double.MAX_VALUE;
	    for (Size size : sizes) 
	    {
	      if (Math.abs(size.height - h) < minDiff) 
	      {
	        optimalSize = size;
	        minDiff = Math.abs(size.height - h);
	      }
	    }
	  }
	  return optimalSize;
	}
	
}
