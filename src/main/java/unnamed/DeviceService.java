package unnamed;

/** The handset's services, as DeviceServiceFactory finds them. */
public class DeviceService {
}
