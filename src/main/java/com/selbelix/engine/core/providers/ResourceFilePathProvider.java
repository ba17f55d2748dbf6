package com.selbelix.engine.core.providers;

/**
 * Maps a resource path to where it lives: downloaded files under the app's files directory, bundled
 * files under the assets. A null path gives the directory itself.
 */
public interface ResourceFilePathProvider {

    String getFilesPath(String path);

    String getAssetsPath(String path);
}
