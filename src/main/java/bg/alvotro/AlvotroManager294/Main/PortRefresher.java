/*
 * Runnable queued by updateControls that refills the port list from the system, except when the
 * device is in mode 0, 1 or 4.
 */
package bg.alvotro.AlvotroManager294.Main;

final class PortRefresher implements Runnable {
  private SerialRelayDevice device;

  PortRefresher(SerialRelayDevice parent) {
    this.device = parent;
  }

  @Override
  public final void run() {
    if (this.device.state != 0 && this.device.state != 4 && this.device.state != 1) {
      this.device.refreshDeviceList();
    }

  }
}
