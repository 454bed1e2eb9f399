package com.pelnenix.bearing.client.eventguide.gallery;

import android.content.Context;
import android.os.Bundle;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.navigator.Navigator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FullScreenImageLoader {

  private static final String TAG = FullScreenImageLoader.class.getSimpleName();

  public FullScreenImageLoader(final Context context, final String tableName, final String oid) {
    super();
    this.tableName = tableName;
    this.oid = oid;
    setContext(context);
  }

  private final ArrayList<Asset> assets = new ArrayList<Asset>();
  private final ArrayList<Asset> userAssets = new ArrayList<Asset>();

  public void addAsset(final Asset asset) {
    // Null assets are dropped, so the bundled list holds only real entries.
    if(asset!=null){
      assets.add(asset);
    }
  }

  private String tableName;
  private String oid;
  /**
   * The context is held weakly so the loader does not keep it alive. Once the context is
   * collected, show does nothing.
   */
  private WeakReference<Context> contextRef;

  public void setContext(Context context){
    contextRef = new WeakReference<Context>(context);
  }

  public Context getContext(){
    return contextRef!=null?contextRef.get():null;
  }

  public void show(final Asset asset) {
      if(asset!=null) {
        Bundle assetExtra = new Bundle();
        assetExtra.putParcelable("currentPhoto", asset);
        assetExtra.putParcelableArrayList("allPhotos", assets);
        assetExtra.putParcelableArrayList("userPhotos", userAssets);

        if (getContext()!=null) {
          navigate(tableName, oid, assetExtra);
        }
      }
  }

  public void navigate(String tableName, String oid, Bundle assetExtra) {
    CompassUriBuilder uri = new CompassUriBuilder("nx://gallery");
    uri.appendQueryParameter("tableName", tableName); // Gallery's table
    uri.appendQueryParameter("oid", oid); // Gallery's oid
    Navigator.getInstance().openUrl(uri.toString(), getContext(), -1, assetExtra);
  }
}
