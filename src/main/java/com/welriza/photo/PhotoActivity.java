/*
 * Lets the user pick one image and upload it with a description and the current map location. The
 * launch extra "flag" picks the source: 1 opens the camera and 2 opens the gallery.
 * onActivityResult then shows the image and records it in bmp and strImagePath. onUploadClick
 * requires both a located point and an image. It then shows a progress dialog and runs the upload
 * runnable on a new thread, which sends a multipart POST through HttpPostUtil. A successful send
 * finishes the screen with result 5 and the extra "flag" = "do". A failure shows a toast and keeps
 * the screen open.
 */
package com.welriza.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.welriza.R;
import com.welriza.util.HttpPostUtil;
import com.welriza.util.StaticVar;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PhotoActivity extends Activity {
	private ImageView iv_photo;
	private EditText et_photo_input;

	private Context context;
	
	private String capturePath = null;  
	
	private ProgressDialog progress;
	/**
	 * Set when an upload starts. exitApplication checks it before stopping that upload.
	 */
	private Thread thread;
	private boolean progressBusy;
	
	/**
	 * File path of the shown image, either a saved camera shot or a gallery file. The upload reads
	 * the file and its name from it.
	 */
	private String strImagePath;
	
	/**
	 * A non-null value is how onUploadClick knows an image has been chosen.
	 */
	private Bitmap bmp;
	
	Runnable runnable = new Runnable(){  
	    @Override  
	    public void run() {  
	    	try{
	    		// The name is the last path segment without its extension. For example,
	    		// "/x/smart_hn/123.jpg" gives "123.jpg" and then "123". A name with no dot makes
	    		// substring(0, -1) throw, which ends in the failure toast.
	    		String fileName = strImagePath.substring(strImagePath.lastIndexOf("/")+1);
	    		fileName = fileName.substring(0,fileName.lastIndexOf("."));
	    		
	    		HttpPostUtil u = new HttpPostUtil("http://203.0.113.10/uploadImageService/picItemUpload/upload");
	    		u.addFileParameter("file", new File(strImagePath));
	    		// X is sent as "lon" and Y as "lat". onUploadClick checks pointLocated for null
	    		// before this thread starts.
	    		u.addTextParameter("lon", StaticVar.pointLocated.getX()+"");
	    		u.addTextParameter("lat", StaticVar.pointLocated.getY()+"");
	    		u.addTextParameter("picName", fileName);
	    		u.addTextParameter("picDesc", et_photo_input.getText().toString());
	    	    // The response body is only printed. Any send that does not throw counts as
	    	    // success.
	    	    byte[] b = u.send(); 
	    	    String result = new String(b);
	    	    System.out.println(result);
	    		
				progress.dismiss();
				// The Toast is shown on the main thread, whose Looper runs.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(context, "上传成功!", Toast.LENGTH_LONG).show();
					}
				});
				
				Intent intentResult = new Intent();
				intentResult.putExtra("flag", "do");
				// Result 5 with "flag" = "do" marks a completed upload. The back button sends 5
				// without this extra.
				setResult(5, intentResult);
				finish();

	    	}catch(Exception e){
	    		// Reached for any exception in the upload, including a bad file name or a failed
	    		// send.
	    		progress.dismiss();
	    		runOnUiThread(new Runnable() {
	    			public void run() {
	    				Toast.makeText(context, "上传失败!", Toast.LENGTH_LONG).show();
	    			}
	    		});
	    	}
	    }  
	}; 
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_activity);
		
		iv_photo = (ImageView)findViewById(R.id.iv_photo_image);
		et_photo_input = (EditText)findViewById(R.id.et_photo_input);
		
		// Request codes 1 and 2 match these flags. Any other value opens no picker and leaves an
		// empty screen.
		int flag = getIntent().getIntExtra("flag", -1); 
		if(flag==1){
			getImageFromCamera();
		}else if(flag==2){
			getImageFromAlbum();
		}
		// The toasts posted by the upload runnable use this field.
		this.context = this;
	}
	
	protected void getImageFromAlbum() {  
		Intent intent = new Intent(Intent.ACTION_PICK);  
	        intent.setType("image/*");  
	        startActivityForResult(intent,2);  	
	}  
	
	protected void getImageFromCamera() {  
		String state = Environment.getExternalStorageState();  
	    // The camera opens only when external storage is mounted. Otherwise a toast is shown and
	    // the screen stays open.
	    if (state.equals(Environment.MEDIA_MOUNTED)) {  
	    	// No output URI is given, so the camera returns a small bitmap in the "data" extra.
	    	// That is the uri == null branch of onActivityResult.
	    	Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");  
	        startActivityForResult(getImageByCamera, 1);  
	    } else {  
	        Toast.makeText(getApplicationContext(), "请确认已经插入SD卡", Toast.LENGTH_LONG).show();  
	    } 
	}  
	
	/**
	 * Writes a JPEG at quality 100 and overwrites any existing file. Errors are only printed, so
	 * the caller still records the path.
	 */
	public void saveImage(Bitmap photo, String spath) {  
	      try {  
	            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(spath, false));  
	            photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);  
	            bos.flush();  
	            bos.close();  
	       }catch (Exception e) {  
	           e.printStackTrace();  
	       }  
	 }  

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);      
        // A cancelled picker or camera closes this screen with result 0.
        if (resultCode == RESULT_OK) { 
        	// Any exception in either branch is ignored, leaving the previous image and path in
        	// place.
        	try{
	            Uri uri = data.getData();      
	            // Camera results carry no URI, only the bitmap extra. With neither, the method
	            // returns and nothing changes.
	            if(uri==null){      
	                 Bundle bundle = data.getExtras();      
	                 if (bundle != null) {      
	                     bmp = (Bitmap) bundle.get("data");      
	                     iv_photo.setImageBitmap(bmp);   
	                     
	                     // The file lands in the smart_hn folder of external storage and is named
	                     // by the current millisecond time, e.g. "<millis>.jpg".
	                     String path1 = Environment.getExternalStorageDirectory().getPath() + "/" +  "smart_hn/" +  System.currentTimeMillis() + ".jpg";   
	                     saveImage(bmp,path1);
	                     strImagePath = path1;
	                 }else{      
						return;
	                 } 
	            }else{
	            	// Gallery results give a content URI. Its MediaStore DATA column supplies a
	            	// file path, and that full file is decoded and shown.
	            	String[] proj = new String[] { MediaStore.Images.Media.DATA };      
	            	Cursor cursor = managedQuery(uri, proj, null, null, null);      
	            	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);      
	            	cursor.moveToFirst();     
	            	String path = cursor.getString(column_index);   

	            	bmp = BitmapFactory.decodeFile(path);  
	                iv_photo.setImageBitmap(bmp);  
	                strImagePath = path;  
	            }
        	}catch(Exception e){
        		
        	}  
        }else{
        	setResult(0, null);
			finish();
        }          

	}

	public void onUploadClick(View v){
		// A location is required because the upload sends its coordinates.
		if(StaticVar.pointLocated == null){
			Toast.makeText(PhotoActivity.this, "没有获取到当前位置，请先定位！!", Toast.LENGTH_LONG).show();
			return;
		}
		
		if(bmp != null){
			// Hides the keyboard, shows a modal progress dialog, then starts the upload on a new
			// thread.
			InputMethodManager imm = (InputMethodManager) et_photo_input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(PhotoActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
			
			progress = ProgressDialog.show(PhotoActivity.this, null, "上传中，请稍后。。。");
			progressBusy=true;
			thread = new Thread(runnable);
			thread.start();  
		}else{
			Toast.makeText(PhotoActivity.this, "请先选择图片!", Toast.LENGTH_LONG).show();
			return;
		}
	}
	
	/**
	 * Compresses the bitmap to PNG in memory and returns a stream over those bytes.
	 */
	public InputStream Bitmap2InputStream(Bitmap bm) {   
        ByteArrayOutputStream baos = new ByteArrayOutputStream();   
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);   
        InputStream is = new ByteArrayInputStream(baos.toByteArray());   
        return is;   
    }
	
	/**
	 * Builds a confirm dialog. Confirming dismisses the progress dialog and stops the upload
	 * thread if one was started. Cancelling only closes the dialog.
	 */
	private void exitApplication() {
			final String title = "中断上传";  
		    final String str = "确定中断上传吗?"; 
  
		    final AlertDialog dialog = new AlertDialog.Builder(this).create(); 
		    
		    dialog.setTitle(title);  
		            dialog.setMessage(str);  
		        dialog.setIcon(R.drawable.qq_dialog_alert_icon);  
		            dialog.setButton("确定",new DialogInterface.OnClickListener() { 
		                public void onClick(DialogInterface dialog, int which) { 
		                    if(thread != null){
		                    	progress.dismiss();
		                    	thread.stop();
		                    }
		                } 
		            });  
		  
		            dialog.setButton2("取消", new DialogInterface.OnClickListener() { 
		                public void onClick(DialogInterface dialog, int which) { 
		                    dialog.dismiss(); 
		                } 
		            }); 
		          
		            dialog.show(); 
  
	}  
	

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Leaves all keys, including back, to the default handling.
		return super.onKeyDown(keyCode, event);
	}
	
	public void onPhotoBackClick(View v) {
		// Result 5 without data, so the caller sees no "flag" extra.
		setResult(5, null);
		finish();
	}
}
