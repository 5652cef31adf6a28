package by4a.callable;

public final class R {
  private R() {
    // non instantiable
  }
}
