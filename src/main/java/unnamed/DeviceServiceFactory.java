/*
 * Each call builds a new DeviceService; none is kept between calls.
 */
package unnamed;

public class DeviceServiceFactory {
	public static DeviceService create() {
		return new DeviceService();
	}
}
