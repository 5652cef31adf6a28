package by4a.lsecstor;

import android.os.Build;
import android.os.Bundle;

/*
  MatrixCursor subclass that reports the "info" and "error" messages through the extras Bundle.
*/
class MatrixCursor extends android.database.MatrixCursor {
  public String info;
  public String error;
//==============

  public MatrixCursor(String[] projection,int cap) {
    super(projection,cap);
  }

  public MatrixCursor(String[] projection) {
    super(projection);
  }

//==============

  public Bundle getExtras() {
    Bundle e=new Bundle();
    // On API 26 and later the Bundle holds a single key: error, with info appended, when error is
    // set, otherwise info.
    if (Build.VERSION.SDK_INT>=26) {
      if (error!=null) {
        // 'info' is appended to 'error' since only 'error' gets set here
        if (info!=null) e.putString("error",error+"\n"+info);
        else e.putString("error",error);
      } else e.putString("info",info);
    } else {
      e.putString("info",info);
      if (error!=null) e.putString("error",error);
    }
    return e;
  }

}
