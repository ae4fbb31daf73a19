/*
 * Lists the device's image thumbnails from MediaStore in a grid and, when one is picked, opens
 * ImageUploadActivity on the full image. onCreate queries the thumbnail table once, filling
 * imageIDList with each thumbnail's source image id and imgSrcList with its thumbnail path. The
 * two lists are filled in the same order, so one grid position indexes both. The adapter gets a
 * local Handler, and message 0 carries the tapped position. That position is mapped to an image id
 * and looked up in the media table for the file path. A result code of 1 from the child screen
 * closes this grid with the same code.
 */
package com.zalvilor.mystock;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.widget.GridView;
import android.widget.Toast;

import com.zalvilor.component.BaseActivityInterface;
import com.zalvilor.component.SelectedGVAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * description:图片预查看
 */
public class ImageReViewActivity extends Activity implements BaseActivityInterface {

	public static int resultCode_close =1;
	public static String INTENT_KEY_MUTISELECTED="MUTISELECTED";
	private boolean mutiSelected;
	private GridView gridView;
	private SelectedGVAdapter gvAdapter;
	private List<String> imageIDList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_gridview);
		// The screen size is handed to the grid adapter below.
		Display display =getWindowManager().getDefaultDisplay();
		int mScreenHeight = display.getHeight();
		int mScreenWidth = display.getWidth();

		
		Intent intent = getIntent();
		mutiSelected = intent.getBooleanExtra(INTENT_KEY_MUTISELECTED, false);
		
		List<String> imgSrcList = new ArrayList<String>();
		imageIDList = new ArrayList<String>();
		String[] proj = {MediaStore.Images.Thumbnails._ID,MediaStore.Images.Thumbnails.IMAGE_ID,MediaStore.Images.Thumbnails.DATA };
		Cursor cursor = getContentResolver().query(
				MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, proj, null,null, null);
		// Column 1 is IMAGE_ID and column 2 is DATA, following the order of proj.
		while (cursor.moveToNext()) {
			imageIDList.add(cursor.getString(1));
			imgSrcList.add(cursor.getString(2));
		}
		cursor.close();
		
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle =msg.getData();
				
				switch (msg.what) {
				case 0:
				{
					// The position indexes imageIDList, which lines up with the thumbnail paths
					// shown in the grid.
					int postion = bundle.getInt(SelectedGVAdapter.BUNDLE_KEY_POSTION);
					String selectedID = imageIDList.get(postion);
					// Finds the full image whose _ID equals the thumbnail's source id; only its
					// file path is then used.
					Cursor cursor = ImageReViewActivity.this.getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media._ID,MediaStore.Images.Media.DATA }, MediaStore.Images.Media._ID
							+ "=" + selectedID, null, null);
					
					if (cursor != null && cursor.moveToFirst()) {
						String path = cursor.getString(1);
						// The cursor is closed as soon as the path is read, before the next screen
						// starts.
						cursor.close();
						
						Intent intent = new Intent(ImageReViewActivity.this, ImageUploadActivity.class);
								intent.putExtra(ImageUploadActivity.PAGRAM_KEY_IMAGESRC, path);
								intent.putExtra(ImageUploadActivity.PAGRAM_KEY_ISUPLOAD, true);
								// Upload mode is requested, so the next screen shows its submit
								// bar.
								ImageReViewActivity.this.startActivityForResult(intent, 1);
						
					}else{
						// The query may return null or an empty cursor; both end in the toast.
						if (cursor != null) {
							cursor.close();
						}
						Toast.makeText(ImageReViewActivity.this, "无法找到该图片", Toast.LENGTH_SHORT).show();
					}
				}
					break;

				default:
					break;
				}
			}
		};
		
		gridView = (GridView) findViewById(R.id.gv_selected);
		gvAdapter = new SelectedGVAdapter(imgSrcList, ImageReViewActivity.this, mScreenWidth, mScreenHeight,handler);
		gridView.setAdapter(gvAdapter);
	
	}
	@Override
	public void refresh(int taskID, Object... objects) {
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// ImageUploadActivity returns 1 after a successful upload, which closes this grid too, and
		// returns 2 when backed out, which keeps the grid open.
		switch (resultCode) {
		// Result 1 closes this grid as well, which ends the selection flow and tells the caller.
		case 1:
			setResult(resultCode);
			finish();
			break;

		default:
			break;
		}
		
	}
	
	

}
