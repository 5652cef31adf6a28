/*
 * Caches the user's access decision for each calling package, document and read-or-write request,
 * keeping at most five entries. On a miss, create opens ParanoidActivity through CallableActivity
 * and turns its result Bundle into an Entry stamped with elapsedRealtime. key builds the string
 * that create later splits apart.
 */
package by4a.lsecstor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.LruCache;

import by4a.util.CallableActivity;

public class ParanoiaCache extends LruCache<String,ParanoiaCache.Entry> {
  private Context ctx;
//===================

  public static class Entry {
    long time;
    int allowed_mode;

    public Entry(long t,int m) {
      time=t;
      allowed_mode=m;
    }

  }//class

//==============

  public ParanoiaCache(Context appctx) {
    super(5);
    ctx=appctx;
  }

  /**
   * Example: key("com.a","x/y",true) gives "R/com.a/x/y".
   */
  public static String key(String pkgname,String docid,boolean readmode) {
    return (readmode ? "R/" : "W/") + pkgname + "/" + docid;
  }

  @Override
  protected Entry create(String key) {
    // our key format [R|W]/${EXTRA_CALLING_PKG}/${EXTRA_DOCID}
    String[] parts=key.split("/",3);
    // The split limit of 3 keeps any slashes inside the docid, so parts[2] is "x/y" in the example
    // above.
    Intent intent=new Intent().setComponent(ParanoidActivity.cn);
    intent.putExtra(ParanoidActivity.EXTRA_DOCID,parts[2]);
    intent.putExtra(ParanoidActivity.EXTRA_CALLING_PKG,parts[1]);
    intent.putExtra(ParanoidActivity.EXTRA_MODE,parts[0].charAt(0)=='R' ? ParcelFileDescriptor.MODE_READ_ONLY : ParcelFileDescriptor.MODE_READ_WRITE);
    Bundle b=CallableActivity.callActivityForResult(ctx,intent,Manifest.permission.UI_NOTIFY,Manifest.permission.UI_NOTIFY);
    int mode=0;
    // A null result or a missing extra leaves mode 0, which ParanoidActivity uses to mean deny.
    if (b!=null) mode=b.getInt(ParanoidActivity.EXTRA_MODE,0);
    return new Entry(SystemClock.elapsedRealtime(),mode);
  }
}
