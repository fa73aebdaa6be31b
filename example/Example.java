import com.ti.util.diskspacemonitor.DiskSpaceMonitor;

// Watches the working directory for a few seconds; the argument is the minimum free space in GB.
public class Example {
	public static void main(String[] args) throws InterruptedException {
		DiskSpaceMonitor monitor = DiskSpaceMonitor.getInstance();
		monitor.setMinimumDiskSpaceToKeepFree(Integer.parseInt(args[0]));
		DiskSpaceMonitor.IListener listener = () -> System.out.println("Listener: disk space is low");
		monitor.addListener(listener);
		Thread.sleep(3000);
		monitor.removeListener(listener);
	}
}
