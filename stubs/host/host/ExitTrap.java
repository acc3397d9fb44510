// Host stand-in for the device ending the app's process. The app runs in the host's JVM, so while
// the trap is armed an exit is recorded and stopped with an ExitTrap.Exit error instead of ending
// the host; being an Error, it passes the app's catch blocks as an exit would. Needs
// -Djava.security.manager=allow.
package host;

import java.security.Permission;

public final class ExitTrap extends SecurityManager {
  public static volatile Integer status;
  private static volatile boolean armed;

  public static void arm(boolean on) {
    if (!(System.getSecurityManager() instanceof ExitTrap)) {
      System.setSecurityManager(new ExitTrap());
    }
    armed = on;
  }

  @Override
  public void checkExit(int code) {
    if (armed) {
      status = code;
      throw new Exit(code);
    }
  }

  /** Unwinds the thread that ended the process. */
  public static final class Exit extends Error {
    Exit(int code) {
      super("process exit " + code);
    }
  }

  @Override
  public void checkPermission(Permission permission) {
  }

  @Override
  public void checkPermission(Permission permission, Object context) {
  }
}
