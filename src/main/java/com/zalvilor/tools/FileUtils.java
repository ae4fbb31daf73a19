/*
 * Stores and reads app files under Constant.STORAGE_DIRECTORY: bitmaps, a comma-separated stock
 * search list and a GBK-encoded location resource, and it builds BitmapFactory.Options that
 * downsample images before decoding. Each file method joins the directory and a file name with
 * File.separator, so names are relative to that one folder. The search list is written by
 * writeSearchData2Disk and read back by readSearchDataFromFile through paserToSearchList, which
 * expects the same five-field line layout. The setBitmapOption overloads first decode bounds only,
 * pick inSampleSize, then clear inJustDecodeBounds so the caller's next decode produces pixels.
 */
package com.zalvilor.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.zalvilor.bean.SearchBean;
import com.zalvilor.mystock.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
	private static FileUtils instance;
	private String TAG = "FileUtils";
	
	/**
	 * Lazily creates the shared instance without synchronization; the object has no mutable shared
	 * state beyond the TAG string.
	 */
	public static FileUtils getInstance(){
		if(instance == null)
			instance = new FileUtils();
		return instance;
	}
	
	
	
	/**
	 * 保存图片到存储空间中
	 * 
	 * @throws IOException
	 */
	public void saveBitmap(String fileName, Bitmap bitmap) throws IOException {
		// A null bitmap is a no-op, so no empty file is created. mkdir makes only the last
		// directory level, so the parent of STORAGE_DIRECTORY must already exist.
		if(bitmap != null){
			File folderFile = new File(Constant.STORAGE_DIRECTORY);
			if(!folderFile.exists())
				folderFile.mkdir();
			
			File file = new File(Constant.STORAGE_DIRECTORY + File.separator + fileName);
			file.createNewFile();
			
			FileOutputStream fos = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		}
	}
	/**
	 * 创建一个新的文件，如果存在，先删除在创建
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	public File createNewFile(String fileName) throws IOException{
		File file = null;
		// A null or empty name returns null without touching the disk; otherwise any existing file
		// of that name is removed so the caller always gets a fresh, empty file.
		if (fileName != null && !"".equals(fileName)) {
			String path = Constant.STORAGE_DIRECTORY;
	        File folderFile = new File(path);
	        if (!folderFile.exists())
	            folderFile.mkdir();

	        file = new File(path + File.separator + fileName);
	        if(file.exists())
	        	file.delete();
	        file.createNewFile();
		}
        
        return file;
	}
	/**
	 * 根据文件名获取bitmap
	 * @param fileName
	 * @return
	 */
	public Bitmap getBitmap(String fileName){
		// inDensity 160 with inTargetDensity set to the screen density makes BitmapFactory scale
		// by densityDpi/160; for example at 320 dpi a 100x100 file decodes to 200x200. Returns
		// null if the file is missing or undecodable.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inScreenDensity = Constant.densityDpi;
		opt.inTargetDensity = Constant.densityDpi;
	    opt.inDensity = 160;
	    return BitmapFactory.decodeFile(Constant.STORAGE_DIRECTORY + File.separator + fileName, opt);
	}
	
	public boolean isFileExists(String fileName){
		File file = new File(Constant.STORAGE_DIRECTORY + File.separator + fileName);
		return file.exists();
	}
	
	public long getFileSize(String fileName){
		File file = new File(Constant.STORAGE_DIRECTORY + File.separator + fileName);
		return file.length();
	}
	
	public void deleteFile(String fileName){
		String filePath = Constant.STORAGE_DIRECTORY + File.separator + fileName;
        File file = new File(filePath);
        // An existing file is deleted, whether or not it has content.
        if(file.exists())
        	file.delete();
	}
	/**
	 * 获取文件路径
	 * @param fileName 末尾为文件名，如/download/a.jpg
	 * @return
	 */
	public String getFilePath(String fileName){
		return Constant.STORAGE_DIRECTORY + File.separator + fileName;
	}
	
	/**
	 * Deletes only the direct children of the storage folder with one delete call each, then the
	 * folder itself. result turns false only when a call throws, not from the boolean that delete
	 * returns.
	 */
	public boolean deleteStorageFiles() {
		boolean result=true;
		File dir = new File(Constant.STORAGE_DIRECTORY);

		if (dir != null && dir.exists() ) {
			if(dir.isDirectory()){
				String[] children = dir.list();
		        for (int i = 0; i < children.length; i++) {
		        	try {
		        		File file = new File(dir, children[i]);
		        		if(file!=null){
		        			file.delete();
		        		}
		        	} catch (Exception e) {
		        		Log.e(TAG, "删除缓存失败");
		        		result=false;
		        	}
		        }
			}
	        
	        try {
	        	dir.delete();
			} catch (Exception e) {
        		Log.e(TAG, "删除缓存文件夹失败");
        		result=false;
			}
		}
		
		return result;
	}

	/**
	 * Returns null if reading the raw location resource throws an IOException.
	 */
	public String readLocationDataFromFile(Context context){
		String data = null;
		try {
			StringBuffer sb = new StringBuffer();
			InputStream is = context.getResources().openRawResource(R.raw.location);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
		    while((len=is.read(buf))!=-1){
		    	// The raw resource is collected whole, then decoded as GBK in one pass.
		    	bos.write(buf, 0, len);
		    }
		    is.close();
		    // Decoding after all bytes are gathered keeps multi-byte GBK characters from being
		    // split at a 1024-byte buffer boundary.
		    sb.append(new String(bos.toByteArray(), "gbk"));
		  	data = sb.toString();
		} catch (IOException e) {
		  	e.printStackTrace();
		}
		return data;
	}
	
	
	
	public void writeSearchData2Disk(Context context, List<SearchBean> data){
		try{
			// createNewFile deletes any previous search.data, so each call replaces the whole list
			// rather than appending.
			File file = createNewFile("search.data");
			
			FileOutputStream fos = new FileOutputStream(file);
			StringBuffer sb = new StringBuffer();
			
			// Each bean becomes one line, code,name,sx,py,stockType, the exact field order
			// paserToSearchList splits on; the ims flag is not stored and is reset to false on
			// read.
			for(SearchBean item : data)
				sb.append(item.getCode())
				.append(",")
				.append(item.getName())
				.append(",")
				.append(item.getSx())
				.append(",")
				.append(item.getPy())
				.append(",")
				.append(item.getStockType())
				.append("\n");
			
			try {
				// getBytes uses the platform default charset, matching the default-charset
				// InputStreamReader used when reading back.
				fos.write(sb.toString().getBytes());
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "search data write to disk error");
		}
	}
	
	
	/**
	 * Prefers the saved search.data; if it is missing, empty or fails to parse (the parser returns
	 * an empty list on any error), falls back to the bundled raw search resource.
	 */
	public List<SearchBean> readSearchDataFromFile(Context context){
		List<SearchBean> data = new ArrayList<SearchBean>();
		
		File file = new File(Constant.STORAGE_DIRECTORY 
				+ File.separator 
				+ "search.data");
		if(file.exists() && file.length() > 0){
			try {
				InputStream in = new FileInputStream(file);
				data = paserToSearchList(in);
			} catch (Exception e) {
				Log.e(TAG, "读取 search.data 失败");
			}
		}
		
		if(data.isEmpty()){
			try{
				InputStream in = context.getResources().openRawResource(R.raw.search);
				data = paserToSearchList(in);
			}catch (Resources.NotFoundException e) {
				Log.e(TAG, "读取默认search 文件失败");
			}
		}
		
		return data;
	}
	
	/**
	 * Parsing is all-or-nothing: any malformed line (fewer than five fields or a non-integer
	 * stockType) throws, and the catch clears the list. Reading stops at end of stream, where
	 * readLine returns null, or at the first blank line. The stream is always closed here, so
	 * callers must not reuse it.
	 */
	private List<SearchBean> paserToSearchList(InputStream in){
		List<SearchBean> list = new ArrayList<SearchBean>();
		if (in != null) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line;
				while (true) {
					line = reader.readLine();
					if (!TextUtils.isEmpty(line)) {
						SearchBean itemBean = new SearchBean();
						String[] attr = line.split(",");
						itemBean.setCode(attr[0]);
						itemBean.setName(attr[1]);
						itemBean.setSx(attr[2]);
						itemBean.setPy(attr[3]);
						itemBean.setStockType(Integer.parseInt(attr[4]));
						itemBean.setIms(false);
						list.add(itemBean);
					} else {
						break;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "解析search Data失败"+e);
				list.clear();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, "关闭文件失败");
				}
			}
		}
		return list;
	}
	
	
	/**
	 * Bounds are read by a separate file decode inside setBitmapOption, then the stream decode
	 * uses the computed sample size. Returns null on any failure.
	 */
	public Bitmap readBitmapAutoSize(String fileName, int outWidth, int outHeight, int densityDpi){
		
		Bitmap bitMap = null;
		
		String filePath = Constant.STORAGE_DIRECTORY
				+ File.separator
				+ fileName;
		FileInputStream is = null;
		BufferedInputStream bis = null;
		try {
			is = new FileInputStream(filePath);
			bis = new BufferedInputStream(is);
			BitmapFactory.Options options = setBitmapOption(filePath, outWidth, outHeight, densityDpi);
			bitMap = BitmapFactory.decodeStream(bis, null, options);
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				bis.close();
				is.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return bitMap;
	}
	/**
	 * 计算出图片的参数
	 * @param file
	 * @param width
	 * @param height
	 * @param densityDpi
	 * 
	 * @return inJustDecodeBounds = false
	 */
	private BitmapFactory.Options setBitmapOption(String file, int width, int height, int densityDpi) {
		BitmapFactory.Options opt = new BitmapFactory.Options();

		opt.inTargetDensity = densityDpi; 
		opt.inScaled = true;
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, opt);

		// 获取图片原始尺寸
		int outWidth = opt.outWidth;
		int outHeight = opt.outHeight;
		opt.inDither = false;
		opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
		opt.inSampleSize = 1;

		if (outWidth != 0 && outHeight != 0 && width != 0 && height != 0) {
			// Averages the two integer ratios, e.g. a 1000x800 image for a 250x200 target gives
			// (4+4)/2 = 4. The integer division truncates, so (1+2)/2 = 1.
			int sampleSize = (outWidth / width + outHeight / height) / 2;
			opt.inSampleSize = sampleSize;
		}
		opt.inJustDecodeBounds = false;
		return opt;
	}
	
	public BitmapFactory.Options setBitmapOption(byte[] byteArr, int densityDpi){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inTargetDensity = densityDpi; 
		opt.inScaled = true;
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(byteArr, 0, byteArr.length, opt);

		// 获取图片原始尺寸
		int outWidth = opt.outWidth;
		int outHeight = opt.outHeight;
		opt.inDither = false;
		opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
		opt.inSampleSize = 1;
		
		// Only images larger than the screen in either dimension are sampled down, e.g. 2160x3840
		// on a 1080x1920 screen gives (2+2)/2 = 2.
		if (outWidth > Constant.screentWidth 
				|| outHeight > Constant.screentHeight) {
			opt.inSampleSize = (outWidth / Constant.screentWidth + outHeight / Constant.screentHeight) / 2;
		}
		opt.inJustDecodeBounds = false;
		return opt;
	}
	
	/**
	 * 计算出图片的参数
	 * @param context 上下文
	 * @param resId 资源ID
	 * @param width 
	 * @param height
	 * @param densityDpi
	 * 
	 * @return inJustDecodeBounds = false
	 */
	public BitmapFactory.Options setBitmapOption(Context context, int resId,
			int width, int height, int densityDpi) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
	
		opt.inTargetDensity = densityDpi; 
		opt.inScaled = true;
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, opt);

		// 获取图片原始尺寸
		int outWidth = opt.outWidth;
		int outHeight = opt.outHeight;
		opt.inDither = false;
		opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
		opt.inSampleSize = 1;

		if (outWidth != 0 && outHeight != 0 && width != 0 && height != 0) {
			// 计算比率，如果比率不合适，选择尽可能小的比率
			int sampleSize = (outWidth / width + outHeight / height) / 2;

			// Raises the sample size to 1 when the image is smaller than the target, e.g. 300x300
			// for 400x400 gives (0+0)/2 = 0, which becomes 1.
			if (sampleSize < 1) {
				sampleSize = 1;
			}

			opt.inSampleSize = sampleSize;
		}

		// 通知系统开始真正的解析图片
		opt.inJustDecodeBounds = false;
		return opt;
	}
}
