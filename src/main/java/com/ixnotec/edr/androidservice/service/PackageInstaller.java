/*
 * Keeps the datapack folders shipped under the app's "datapacks" assets in sync with copies in the
 * app's external files directory. install compares each asset datapack's version.txt with the
 * installed one and recopies the datapack when they differ. It then deletes installed datapack
 * folders whose names no longer appear among the assets. Copying first removes the old installed
 * folder, then walks the asset tree recursively, recreating directories and streaming each file in
 * 1 KB blocks.
 */
package com.ixnotec.edr.androidservice.service;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PackageInstaller {
	private static final boolean USE_SDCARD = true;
	// point to resource folder containing the required datapacks
	private static final String DATAPACKS_FOLDER_NAME="datapacks";

	// name of the file holding a datapack's version
	private static final String VERSION_FILE_NAME = "version.txt";

	private final Logger mLogger = new Logger("Service");
	
	private final Context mContext;

	public PackageInstaller(Context context) {
		super();
		mContext = context;
	}

	/**
	 * Installs the datapacks from the application's assets into the
	 * application's external files directory.
	 */
	public boolean install() {
		return compareAndCopyDatapackContents();
	}

	/**
	 * @return List of installed language and help packs
	 */
	public String[] getInstalledDatapacks(){
		// Lists only subdirectories of <external files>/datapacks; plain files there are ignored.
		File datapackFolder = new File(getInstallPath() + "/" + DATAPACKS_FOLDER_NAME);
		ArrayList<String> languagesArray = new ArrayList<String>();

		if (datapackFolder.isDirectory()) {
			for (File f : datapackFolder.listFiles()) {
				if(f.isDirectory()){
					languagesArray.add(f.getName());
				}
			}
		}
		int size = languagesArray.size();
		// Returns null rather than an empty array when the folder is missing or holds no
		// subdirectories, so callers must check for null.
		if (0 == size) 
			return null;
		String[] languages = new String[size];
		return languagesArray.toArray(languages);
	}	
	
	private String getInstallPath() {
		File externalFilesDir = mContext.getExternalFilesDir(null);
		// Null when external storage is not available.
		return externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null;
	}

	/**
	 * Copies the datapacks from the application's assets whose version differs
	 * from the installed one, and removes installed datapacks that are no
	 * longer in the assets.
	 */
	private boolean compareAndCopyDatapackContents() {
		AssetManager assetManager = mContext.getAssets();
		try {
			String[] allAssets = assetManager.list(DATAPACKS_FOLDER_NAME);
			for(String asset : allAssets){
				// Each entry is listed by its bare name; the first entry with a non-empty listing
				// ends the whole loop, leaving any later entries unchecked.
				if(assetManager.list(asset).length != 0) { 
					break;
				} else {
					File fileAssetPath = new File(asset);
					String assetDatapackPath = DATAPACKS_FOLDER_NAME + "/" + asset;
					String installationPath = getInstallPath() + "/" +assetDatapackPath;
					String assetVersion = getAssetDatapackVersion(assetManager, assetDatapackPath);
					String installedVersion = getInstalledDatapackVersion(installationPath);

					// Copies unless both version strings were read and match exactly. Example:
					// asset "2" against installed "1", or a missing installed version.txt, both
					// trigger a reinstall.
					if (assetVersion != null && installedVersion != null && assetVersion.equals(installedVersion))	{
						mLogger.info("Datapack '" + fileAssetPath.getName() + "' already installed.");						
					} else {
						mLogger.info("Installing datapack '" + fileAssetPath.getName() + "'.");
						if (!copyDatapack(assetManager, assetDatapackPath, installationPath)) {
						    mLogger.error("Failed to install datapack '" + fileAssetPath.getName() + "'.");
						    // The first failed copy returns at once, so the removal pass below
						    // does not run.
						    return false;
						}
					}
				}  
			}		  

			//Remove installed datapacks no longer listed in the assets
			String[] installedDatapacks = getInstalledDatapacks();
			if (installedDatapacks != null) {
			for(String installedDatapack : installedDatapacks) {
				File installedDatapackFolder = new File(getInstallPath() + "/" + DATAPACKS_FOLDER_NAME + "/" + installedDatapack); 
				boolean foundInInstalled = false;
				// Matching is by final path component, so an installed folder named "en" survives
				// as long as any asset entry is named "en".
				for(String asset : allAssets){
					File assetFolder = new File(asset);
					if (installedDatapackFolder.getName().equals(assetFolder.getName())) {
						foundInInstalled = true;
					}
				}

				if (!foundInInstalled)  {
				    mLogger.info("Removing datapack '" + installedDatapackFolder.getName() + "'.");
					deleteFileOrDir(installedDatapackFolder);
				}
			}
			}

		} catch (IOException e) {
			// A listing failure from the AssetManager ends the sync and reports false.
			return false;
		} 
		
		return true;
	}

	/**
	 * Gets the version of a specified datapack in the assets.
	 * 
	 * @param assetManager
	 * @param assetPath
	 * @return the asset version number
	 */
	private String getAssetDatapackVersion(AssetManager assetManager, String assetPath) {
		String version = null;
		InputStream in = null;
		OutputStream out = null;  
		try  {
			//read from
			in = assetManager.open(assetPath + "/" + VERSION_FILE_NAME);
			//write to
			out = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			int read;
			while((read = in.read(buffer)) != -1){
				out.write(buffer, 0, read);
			}
			// The whole file, decoded with the default charset and including any trailing newline,
			// becomes the version string compared during sync.
			version = out.toString();
		}  catch(IOException e)  {
			// A missing or unreadable version file yields null, which forces a reinstall.
			version = null;
		}  finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		return version;
	}

	/**
	 * Gets the version of a specified installed datapack.
	 * 
	 * @param installedPath
	 * @return the installed version number
	 */
	private String getInstalledDatapackVersion(String installedPath) {
		String version = null;
		InputStream in = null;
		OutputStream out = null;  
		try  {
			//read from
			in = new FileInputStream(installedPath + "/" + VERSION_FILE_NAME);
			//write to
			out = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			int read;
			while((read = in.read(buffer)) != -1){
				out.write(buffer, 0, read);
			}
			// Read the same way as the asset version, so identical files give equal strings.
			version = out.toString();
		}  catch(FileNotFoundException e)  {
			version = null;
		} catch (IOException e) {
			version = null;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		return version;
	}

	/**
	 * Copies a datapack from the application's assets to the given folder path.
	 * 
	 * @param assetPath
	 *            path of datapack in assets
	 * @param path
	 *            path of datapack installation folder
	 */
	private boolean copyDatapack(AssetManager assetManager, String assetPath, String path) {
		//clear previous datapacks
		File f = new File(path);
		// An existing installation is deleted first; if any part cannot be removed, the copy is
		// not attempted.
		if(f.exists() && !deleteFileOrDir(f)){
			return false;
		}
		// The asset path is copied relative to the install root, so "datapacks/en" lands at
		// <root>/datapacks/en, the same folder as path.
		return copyFileOrDir(assetManager, assetPath, getInstallPath());
	}

	private static boolean deleteFileOrDir(File fileOrDir) {
		if (fileOrDir.isDirectory()) {
			// Children are deleted depth-first because File.delete removes only empty directories;
			// the first failure stops the walk and leaves the rest in place.
			for (File subFile : fileOrDir.listFiles()) {
				if (!deleteFileOrDir(subFile)) return false;
			}
		}
		return fileOrDir.delete();
	}
	
	/**
	 * Copies a source asset file or a source folder to the given destination
	 * root folder path. In the case where the source asset is a folder, this
	 * folder method is recursively called for each of the files inside it.
	 * 
	 * @param srcAssetPath
	 *            path of asset file or folder
	 * @param dstRootFolderPath
	 *            path of destination root directory
	 */
	private boolean copyFileOrDir(AssetManager assetManager, String srcAssetPath, String dstRootFolderPath) {
		String[] assets = null;
		try {
			assets = assetManager.list(srcAssetPath);
		} catch (IOException e) {
			return false;
		}
		// Assets are told apart only by their listing: any entries mean a folder, and none means a
		// file.
		if (assets.length != 0) {
			// the source is a folder
			String dstFolderPath = dstRootFolderPath + "/" + srcAssetPath;
			// An empty source path denotes the asset root, so its children are then named without
			// a leading slash.
			String prefixSrcPath = srcAssetPath.equals("") ? "" : srcAssetPath + "/";

			File dir = new File(dstFolderPath);
			if (!dir.exists()) {
				if (!dir.mkdirs())
					return false;
			}
			for (int i = 0; i < assets.length; ++i) {
				// Each child keeps the full asset path and the same root, so "datapacks/en" plus
				// "a.bin" becomes "datapacks/en/a.bin" and the tree is mirrored under
				// dstRootFolderPath.
				if (!copyFileOrDir(assetManager, prefixSrcPath + assets[i], dstRootFolderPath)) {
					return false;
				}
			}
		} else {
			// the source is a file
			if (!copyFile(assetManager, srcAssetPath, dstRootFolderPath)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Copies a source asset file to the given destination root folder path.
	 * 
	 * @param srcAssetPath
	 *            path of asset file
	 * @param dstRootFolderPath
	 *            path of destination root directory
	 */
	private boolean copyFile(AssetManager assetManager, String srcAssetPath, String dstRootFolderPath) {
		InputStream in = null;
		OutputStream out = null;
		
		// The destination mirrors the asset path under the root; its parent directory is expected
		// to exist from the caller's mkdirs.
		String dstFilePath = dstRootFolderPath + "/" + srcAssetPath;
		
		try
		{
			//read from
			in = assetManager.open(srcAssetPath);
			//write to
			out = new FileOutputStream(dstFilePath);

			byte[] buffer = new byte[1024];
			int read;
			while((read = in.read(buffer)) != -1){
				out.write(buffer, 0, read);
			}
		}
		catch(FileNotFoundException e)
		{
			// Either exception returns false, and the finally block still closes whatever streams
			// were opened.
			return false;
		}
		catch(IOException e)
		{
			return false;
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		} 
		return true;
	}
}
