package com.velsatia.asura;

import android.content.res.AssetFileDescriptor;

/**
 * One source of asset file descriptors (an APK); Asura.getAssetDescriptor asks each registered
 * accessor in turn and takes the first non-null answer.
 */
public abstract class AsuraAssetFileDescriptorAccessor
{
	public abstract AssetFileDescriptor getAssetFileDescriptor(String szFilename);
}
