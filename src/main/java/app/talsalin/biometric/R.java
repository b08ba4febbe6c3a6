package app.talsalin.biometric;

public final class R {
  private R() {
  }
}
