/*
 * Test support shared by the GUI tests: start launches the program once per JVM with a temporary
 * folder as user.home, then on every call empties the device list and the recorded status texts. A
 * listener on the status label records each text it shows, so shown finds messages even after they
 * were replaced. onEdt runs work on the Swing event thread and hands back its result or failure,
 * waitFor polls a condition, and board launches external board programs whose output goes to
 * boards.log in that folder.
 */
package bg.alvotro.AlvotroManager294.Main;

import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/** Test helper: starts the program once with a fresh home folder, runs board stand-ins, waits. */
final class App {

   /**
    * Null until the first start; every later start reuses this folder and the running program.
    */
   static File home;
   /**
    * Compared with the current status label so a new MainFrame built by a restart gets its own
    * listener.
    */
   static javax.swing.JLabel watched;
   /** Every text the status line showed since the last clear. */
   static final List<String> statusTexts = new ArrayList<>();

   /**
    * Synchronized so concurrent callers cannot launch the program twice; user.home is set before
    * main so DrmSys.dat and the other home files land in the temporary folder.
    */
   static synchronized MainFrame start() throws Exception {
      if(home == null) {
         home = Files.createTempDirectory("drm-home").toFile();
         System.setProperty("user.home", home.getPath());
         StartPoint.main(new String[0]);
         Messages.setMode(0);
      }
      if(watched != StartPoint.mainFrame.statusLabel) {
         watched = StartPoint.mainFrame.statusLabel;
         watched.addPropertyChangeListener("text", event -> {
            // The listener runs on the event thread while tests read from their own thread, hence
            // the lock.
            synchronized(statusTexts) {
               statusTexts.add(String.valueOf(event.getNewValue()));
            }
         });
      }
      // Devices are removed before the texts are cleared, so messages caused by the removal don't
      // count for the next test.
      onEdt(() -> {
         while(!StartPoint.mainFrame.devices.isEmpty()) {
            StartPoint.mainFrame.removeDevice(0);
         }
         return null;
      });
      synchronized(statusTexts) {
         statusTexts.clear();
      }
      return StartPoint.mainFrame;
   }

   /**
    * True when any recorded text contains text as a substring.
    */
   static boolean shown(String text) {
      synchronized(statusTexts) {
         return statusTexts.stream().anyMatch(shown -> shown.contains(text));
      }
   }

   /** Adds a device of the bundled catalogue entry of that kind, as Devices ▸ Add does. */
   static RelayDevice add(String kind) throws Exception {
      // Adds the first catalogue entry whose kind matches and returns addDevice's result, which
      // may be null; an unknown kind fails the test.
      return onEdt(() -> {
         for(Object each : StartPoint.devices) {
            if(((RelayConfig)each).kind.equals(kind)) {
               return StartPoint.mainFrame.addDevice((RelayConfig)each);
            }
         }
         throw new AssertionError("no catalogue entry " + kind);
      });
   }

   /**
    * invokeAndWait blocks until the task ran, and get returns its value or throws
    * ExecutionException around its failure; calling this from the event thread itself makes
    * invokeAndWait throw.
    */
   static <T> T onEdt(Callable<T> task) throws Exception {
      FutureTask<T> future = new FutureTask<>(task);
      EventQueue.invokeAndWait(future);
      return future.get();
   }

   static void click(javax.swing.AbstractButton button) throws Exception {
      onEdt(() -> {
         button.doClick();
         return null;
      });
   }

   /**
    * Checks up to 200 times 50 ms apart, about 10 seconds, then asserts once more so a late
    * success still passes.
    */
   static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
      for(int i = 0; i < 200 && !condition.getAsBoolean(); ++i) {
         Thread.sleep(50L);
      }
      assertTrue(what, condition.getAsBoolean());
   }

   /**
    * Port 0 lets the system pick a free port; the socket is closed again so a board program can
    * bind it.
    */
   static int freePort() throws Exception {
      try (ServerSocket socket = new ServerSocket(0)) {
         return socket.getLocalPort();
      }
   }

   /** Starts a stand-in from stubs/boards with the given arguments; it ends with the tests. */
   static Process board(String... command) throws Exception {
      List<String> line = new ArrayList<>();
      if(command[0].endsWith(".java")) {
         // The code source of the Snmp class is the jar or folder snmp4j was loaded from.
         String snmp4j = new File(org.snmp4j.Snmp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
         line.addAll(List.of(System.getProperty("java.home") + "/bin/java", "-cp", snmp4j, "stubs/boards/" + command[0]));
         line.addAll(List.of(command).subList(1, command.length));
      } else {
         line.addAll(List.of(command));
      }
      Process process = new ProcessBuilder(line).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(home, "boards.log"))).start();
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
         process.descendants().forEach(ProcessHandle::destroy);
         process.destroy();
      }));
      return process;
   }
}
