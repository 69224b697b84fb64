package com.quameria.swiper.utils;

import android.content.Context;
import android.text.TextUtils;

import com.quameria.swiper.media.MediaScanner;
import com.quameria.swiper.media.MediaUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtil {
	private static final String TAG = FileUtil.class.getSimpleName();
	private Context context;
	public FileUtil(Context context){
		this.context = context;
	}

	/**
	 * Fills treeObj with f's path, label, level and a children array, recursing into every
	 * subdirectory.
	 */
	public void tree(JSONObject treeObj, File f, int level){
		File[] childs = f.listFiles();
		// listFiles gives null when f is not a directory or cannot be read; treeObj is then left
		// untouched.
		if(childs == null){
			return;
		}
		try {
			String selfPath = f.getPath();
			if(TextUtils.isEmpty(selfPath)) return;
			JSONArray arrObj = new JSONArray();
			for(int i=0;i<childs.length;i++){
				File childFile = childs[i];
				if(childFile == null) continue;
				String path = childFile.getPath();
				if(TextUtils.isEmpty(path)) continue;
				JSONObject childObj = new JSONObject();
				childObj.put("level", level);
				childObj.put("path", path);
				childObj.put("label", childFile.getName());
				if(childFile.isDirectory()){
					childObj.put("isDirectory", true);
					// The recursive call rewrites this entry: a readable subdirectory ends with
					// level+1, leaf and children, while an unreadable one keeps level and only
					// isDirectory.
					tree(childObj, childFile, level+1);
				}else{
					// A file gone between listing and this check gets no size and no leaf flag.
					if(childFile.exists()){
						long length = childFile.length();
						childObj.put("size", length);

						childObj.put("leaf", true);
					}
				}
				arrObj.put(childObj);
			}
			treeObj.put("level", level);
			treeObj.put("path", f.getPath());
			// leaf only reflects whether f has entries, so an empty directory counts as a leaf.
			treeObj.put("leaf", childs.length==0);
			treeObj.put("label", f.getName());
			treeObj.put("children", arrObj);
		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Lists only f's direct entries; a subdirectory is marked leaf when it is empty or unreadable,
	 * without descending further.
	 */
	public void treeOneLevel(JSONObject treeObj, File f, int level){
		File[] childs = f.listFiles();
		if(childs == null){
			return;
		}
		try {
			String selfPath = f.getPath();
			if(TextUtils.isEmpty(selfPath)) return;
			JSONArray arrObj = new JSONArray();
			for(int i=0;i<childs.length;i++){
				File childFile = childs[i];
				if(childFile == null) continue;
				String path = childFile.getPath();
				if(TextUtils.isEmpty(path)) continue;
				JSONObject childObj = new JSONObject();
				childObj.put("level", level);
				childObj.put("path", path);
				childObj.put("label", childFile.getName());
				if(childFile.isDirectory()){
					childObj.put("isDirectory", true);
					File[] childFiles = childFile.listFiles();
					if(childFiles == null || childFiles.length<=0){
						childObj.put("leaf", true);
					}else{
						childObj.put("leaf", false);
					}

				}else{
					if(childFile.exists()){
						long length = childFile.length();
						childObj.put("size", length);

						childObj.put("leaf", true);
					}
				}
				arrObj.put(childObj);
			}
			treeObj.put("level", level);
			treeObj.put("path", selfPath);
			treeObj.put("leaf", childs.length==0);
			treeObj.put("label", f.getName());
			treeObj.put("children", arrObj);
		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * 删除文件或目录
	 * @param   filePath    被删除文件或目录的路径
	 * @return 删除成功返回true，否则返回false
	 */
	public static boolean delete(MediaScanner mediaScanner, String filePath) {
		// Returns false when nothing exists at the path; otherwise dispatches on file or
		// directory.
		File file = new File(filePath);
		if (!file.exists()) {
			System.out.println("删除文件失败:" + filePath + "不存在！");
			return false;
		} else {
			if (file.isFile())
				return deleteFile(mediaScanner, filePath);
			else
				return deleteDirectory(mediaScanner, filePath);
		}
	}
	/**
	 * 删除单个文件
	 * @param   filePath    被删除文件的文件名
	 * @return 文件删除成功返回true，否则返回false
	 */
	public static boolean deleteFile(MediaScanner mediaScanner, String filePath) {
		File file = new File(filePath);
		if (file.exists() && file.isFile()) {
			if (file.delete()) {
				ArrayList<String> mimeTypes = new ArrayList<>();
				// The scanner gets the path and its MIME type only after the delete succeeded.
				String mediaType = MediaUtils.getMimeType(file.getPath());
				mimeTypes.add(mediaType);
				ArrayList<String> updatePaths = new ArrayList<>();
				updatePaths.add(file.getPath());
				mediaScanner.scanFiles(updatePaths, mimeTypes);

				System.out.println("删除单个文件" + filePath + "成功！");
				return true;
			} else {
				System.out.println("删除单个文件" + filePath + "失败！");
				return false;
			}
		} else {
			System.out.println("删除单个文件失败：" + filePath + "不存在！");
			return false;
		}
	}

	/**
	 * 删除目录及目录下的文件
	 * @param   filePath    被删除目录的文件路径
	 * @return 目录删除成功返回true，否则返回false
	 */
	public static boolean deleteDirectory(MediaScanner mediaScanner, String filePath) {
		//如果filePath不以文件分隔符结尾，自动添加文件分隔符
		if (!filePath.endsWith(File.separator)) {
			filePath = filePath + File.separator;
		}
		File dirFile = new File(filePath);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			System.out.println("删除目录失败：" + filePath + "不存在！");
			return false;
		}
		boolean flag = true;
		//删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		// Stops at the first entry that fails; entries already removed stay removed and the
		// directory itself is kept.
		for (int i = 0; i < files.length; i++) {
			//删除子文件
			if (files[i].isFile()) {
				flag = deleteFile(mediaScanner, files[i].getAbsolutePath());
				if (!flag) break;
			} //删除子目录
			else if (files[i].isDirectory()) {
				flag = deleteDirectory(mediaScanner, files[i].getAbsolutePath());
				if (!flag) break;
			}
		}
		if (!flag) {
			System.out.println("删除目录失败！");
			return false;
		}
		//删除当前目录
		if (dirFile.delete()) {
			System.out.println("删除目录" + filePath + "成功！");
			return true;
		} else {
			return false;
		}
	}
}
