/*
 * Holds one patch entry: a file path relative to the resource base URL and its version number.
 */
package com.d427249.klxq;

public class DownPatchData {
	public String fileName;
	public int fileVer;
	public DownPatchData(String fileName,int fileVer){
		this.fileName = fileName;
		this.fileVer = fileVer;
	}
}
