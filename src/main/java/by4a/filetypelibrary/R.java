package by4a.filetypelibrary;

public final class R {
  private R() {
    // non instantiable
  }
}
