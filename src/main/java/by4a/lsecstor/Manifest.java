package by4a.lsecstor;

public final class Manifest {

  public static final class permission {

    /**
     * Passed twice to CallableActivity.callActivityForResult by ParanoiaCache.create when
     * prompting.
     */
    public static final String UI_NOTIFY="by4a.lsecstor.UI_NOTIFY";

  }//class


}//class
