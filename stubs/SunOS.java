/**
 * Stand-in for a SunOS host, which can't be had here. This JDK's process launcher refuses to load
 * when os.name names a system other than its own, so -Dos.name=SunOS can't reach the package
 * database step: the launcher is loaded first, under the real name, then os.name is set to SunOS
 * and the tool runs as its own main would.
 */
public class SunOS {
    public static void main(String[] args) throws Exception {
        Class.forName("java.lang.ProcessImpl");
        System.setProperty("os.name", "SunOS");
        com.sun.tools.tzupdater.TimezoneUpdater.main(args);
    }
}
