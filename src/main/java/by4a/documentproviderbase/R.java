package by4a.documentproviderbase;

public final class R {
  private R() {
    // non instantiable
  }
}
