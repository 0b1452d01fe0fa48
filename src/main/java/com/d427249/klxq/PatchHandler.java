/*
 * Downloads patch files listed by the game's JavaScript and merges them into the local preload
 * directory. downloadPatch parses the list, keeps entries that stay inside a fresh temp directory,
 * and starts startDownloadFile. That method fetches one file per new thread, and each thread
 * starts the next file when it finishes. After the last file, the temp tree is copied over the
 * preload directory, with resource/patchCfg.json written last; the temp directory is then deleted
 * and patchDownComplete is sent. Progress and completion reach JavaScript through the engine, so
 * setEgretNativeAndroid must be called before any other method.
 */
package com.d427249.klxq;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;

public class PatchHandler {

	private static PatchHandler _instance;
	private EgretNativeAndroid _nativeAndroid;
	private Activity _activity;
	private final String TAG = "PatchHandler";

	public PatchHandler()
	{
		downPatchDatas = new ArrayList<DownPatchData>();
	}
	/**
	 * The instance is created on first call and shared; download threads reach currentDownIndex
	 * and downPatchDatas through it.
	 */
	public static PatchHandler getInstance() {
		if (_instance == null)
			_instance = new PatchHandler();
		return _instance;
	}

	public void setEgretNativeAndroid(Activity activity,EgretNativeAndroid android){
		this._activity = activity;
		this._nativeAndroid = android;
	}
			
	public boolean getWritePermission(){
		PackageManager pm = _activity.getPackageManager();
		int state = pm.checkPermission(GameConfig.permissions[0], _activity.getPackageName());
		return (state == PackageManager.PERMISSION_GRANTED) ;
	}
	
	public ArrayList<DownPatchData> downPatchDatas;
	/**
	 * patchList maps relative paths to integer versions. For example, {"resource/a.json":3} gives
	 * one entry, fetched from ResUrl + "resource/a.json?v=3".
	 */
	public void downloadPatch(String patchList){
		// Without permission, completion is reported at once so the game does not wait for
		// patches.
		if(!getWritePermission()){
			this.SendPatchDownCompleteToJs();
			return;
		}
		downPatchDatas.clear();
		try
		{
			String patchTempDir = getPreloadDir() + "temp/";
			// A parse error or a non-integer version stops the loop, but entries added before it
			// are kept and still downloaded.
			JSONObject obj = new JSONObject(patchList);
			Iterator<String> it = obj.keys();
			while ( it.hasNext() ){
			    String key = it.next();
			    int ver = obj.getInt(key);
			    // Keys whose canonical path resolves outside the temp directory, such as "../x",
			    // are dropped.
			    if (!isInsideDir(patchTempDir, patchTempDir + key)) {
			        Log.d(TAG, "忽略补丁:" + key);
			        continue;
			    }
			    downPatchDatas.add(new DownPatchData(key,ver));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if(downPatchDatas.size() <= 0)
		{
			Log.d(TAG, "无补丁下载");
			this.SendPatchDownCompleteToJs();
			return;
		}
		String preloadDir = getPreloadDir();
		String tempPreloadDir = preloadDir + "temp/";
		Log.d(TAG, "临时目录:" + tempPreloadDir);
		
		// The temp directory is wiped and recreated so that each run starts empty.
		File tempFile = new File(tempPreloadDir);
		if(tempFile.exists()){
			deleteFile(tempFile);
		}
		tempFile.mkdirs();
		currentDownIndex = 0;
		this.startDownloadFile(preloadDir,tempPreloadDir);
	}
	public int currentDownIndex;
	private void startDownloadFile(final String preloadDir,final String tempPreloadDir)
	{
		Log.d(TAG, "<----------------------------------");


		// Reached once the index passes the last entry, including entries skipped after failures.
		if(downPatchDatas.size() <= currentDownIndex){
			Log.d(TAG, "补丁下载完毕");
			try {
				copyDir(tempPreloadDir, preloadDir);
				// copyDir skips every patchCfg.json, so the config is written only after all other
				// patched files are in place.
				copyFile(tempPreloadDir + "resource/patchCfg.json", preloadDir + "resource/patchCfg.json");
				deleteFile(new File(tempPreloadDir));
				this.SendPatchDownCompleteToJs();
			} catch (Exception e) {
				e.printStackTrace();
				// On a copy error completion is still sent, and the temp directory is left in
				// place.
				this.SendPatchDownCompleteToJs();
			}
			return;
		}
		DownPatchData patchData = downPatchDatas.get(currentDownIndex);
		final String downUrl = GameConfig.ResUrl + patchData.fileName + "?v=" + patchData.fileVer;
		final String savePath = tempPreloadDir + patchData.fileName;
		Log.d(TAG, "下载:" + downUrl);
		
		
		// Keeps everything up to the last '/': ".../temp/resource/a.json" gives
		// ".../temp/resource/".
		String saveDir = savePath.substring(0, savePath.lastIndexOf('/')+1);
		Log.d(TAG, "存放目录:" + saveDir);
		File saveFile = new File(saveDir);
		if(!saveFile.exists()){
			saveFile.mkdirs();
		}
		final File file = new File(savePath);
		Runnable downRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				boolean finish = false;
				InputStream input = null;
				FileOutputStream output = null;
				HttpURLConnection connect = null;
				try
				{
					URL url = new URL(downUrl);
					connect = (HttpURLConnection) url.openConnection();
					// A non-200 response skips the file without writing it.
					if (connect.getResponseCode() != 200)
					{
						// 非200时跳过该文件，继续下一个
						finish = true;
					}
					else
					{
						input = connect.getInputStream();// 获取自服务器的输入流
						output = new FileOutputStream(file,true);// 输出流，最后一个参数，即为是否支持断点续传
						byte buffer[] = new byte[4096];
						int len = 0;
						while ((len = input.read(buffer)) != -1)
						{
							output.write(buffer, 0, len);

						}
						finish = true;
					}

				}catch (Exception e)
				{
					e.printStackTrace();
					// 出错时丢弃该文件，继续下一个
					file.delete();
					finish = true;
				}
				finally
				{
					try
					{
						if (output != null)
							output.close();
						if (input != null)
							input.close();
						if (connect != null)
							connect.disconnect();
					}catch (Exception e)
					{
						e.printStackTrace();
						// If closing fails, the index is not advanced, so no further progress or
						// completion is sent.
						return;
					}
				}
				if (finish)
				{
					Log.d(TAG, "---------------------------------->");
					// The index is incremented before progress is reported, so current counts
					// finished files: after the first of 5, JavaScript gets
					// {"current":1,"total":5}.
					PatchHandler.getInstance().currentDownIndex++;
					Map<String,Object> obj = new HashMap<String, Object>();
					obj.put("current",PatchHandler.getInstance().currentDownIndex);
					obj.put("total", PatchHandler.getInstance().downPatchDatas.size());
					PatchHandler.getInstance().SendPatchDownProgressToJs(obj);
					// Called from this worker thread, so the next download runs on yet another new
					// thread.
					PatchHandler.getInstance().startDownloadFile(preloadDir,tempPreloadDir);
				}

			}
		};
		new Thread(downRunnable).start();
	}
				
	/**
	 * sourceDirPath needs a trailing separator because names are appended directly. copyFile
	 * recurses through here, so patchCfg.json is skipped at every depth.
	 */
	public void copyDir(String sourceDirPath, String toDirPath) throws IOException {
		File sourceDir = new File(sourceDirPath);
		String[] filePath = sourceDir.list();
		for(int i = 0; i < filePath.length; i++) {
			if(filePath[i].equals("patchCfg.json"))continue;
			String fullPath = sourceDirPath + filePath[i];
			String fullToPath = toDirPath + filePath[i];
			copyFile(fullPath, fullToPath);
		}
	}

	/**
	 * Directories are recreated and copied recursively, an existing target file is deleted before
	 * the copy, and a missing source does nothing.
	 */
	public void copyFile(String sourceFilePath, String toFilePath) throws IOException {
		File sourceFile = new File(sourceFilePath);
		File toFile = new File(toFilePath);
		if(sourceFile.isDirectory()){
			if(!toFile.exists()){
				toFile.mkdirs();	
			}
			String fullPath = sourceFilePath + File.separator;
			String fullToPath = toFilePath + File.separator;
			copyDir(fullPath, fullToPath);
		} else if(sourceFile.exists()){
			deleteFile(toFile);
			try (FileInputStream in = new FileInputStream(sourceFile);
					FileOutputStream out = new FileOutputStream(toFile)) {
				byte[] buffer = new byte[4096];
				int length = 0;
				while((length = in.read(buffer)) != -1) {
					out.write(buffer, 0, length);
				}
			}
		}
	}

	/**
	 * Children are deleted first, because File.delete fails on a non-empty directory.
	 */
	public void deleteFile(File fileOrDirectory) {
		if (fileOrDirectory.exists()) {
			if (fileOrDirectory.isDirectory()) 
			{
				File[] files = fileOrDirectory.listFiles();
				if(files != null){
					for (int i = 0; i < files.length; i++)
					{
						deleteFile(files[i]);
					}
				}
			}
			fileOrDirectory.delete();
		}
	}
		
	public void SendPatchDownProgressToJs(Map<String,Object> progress){
		String arg = "";
		// A null map sends an empty string instead of JSON.
		if(progress != null){
			JSONObject obj = new JSONObject(progress);
			arg = obj.toString();
		}
		_nativeAndroid.callExternalInterface("patchDownProgress", arg);
	}
	
	public void SendPatchDownCompleteToJs() {
        _nativeAndroid.callExternalInterface("patchDownComplete", "");
    }
	public String getPreloadDir()
	{ 
        String additionalBlock = getFileDirByUrl(GameConfig.GameUrl);
    	return GameConfig.PreloadPath + additionalBlock;
	}
	/**
	 * The trailing separator keeps a sibling such as "tempX" from matching "temp"; an IOException
	 * counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath() + File.separator;
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	private static String getFileDirByUrl(String url) {
        return url.substring(0, url.lastIndexOf('/') + 1).replaceFirst("://", "/").replace(":", "#0A");
    }
	
	public void deletePatch(){
		deleteFile(new File(getPreloadDir()));
	}
}
